/*
 * Lists the groups whose pieces wait outside the puzzle area, one row per group, showing its first
 * piece's drawable at the group's rotation. A touch down on a row copies that drawable and
 * rotation onto the shared shadow view. It then starts a platform drag whose local state is the
 * group's index, which the drop listeners use to find the group. removeGroup takes a group out of
 * the list once it is placed.
 */
package adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cyravel.BirdPicturePuzzleGamesFree.R
import puzzle.PuzzleGroup

/** The pieces not yet in the puzzle area; touching one starts dragging its group. */
class PiecesListAdapter(
    private val context: Context,
    private val groups: ArrayList<PuzzleGroup>,
    private val shadowView: ImageView
) : RecyclerView.Adapter<PiecesListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.pieceImage)
    }

    override fun getItemCount() = groups.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.pieces_list_item, parent, false))

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val group = groups[position]
        // first() throws on an empty group, so every listed group must hold at least one piece.
        val drawable = group.grouppedPieces.first().drawable
        holder.image.setImageDrawable(drawable)
        holder.image.rotation = group.rotation
        holder.image.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                shadowView.setImageDrawable(drawable)
                shadowView.rotation = group.rotation
                // The local state is the group's own index, not its row position, so it stays
                // valid after other rows are removed.
                view.startDragAndDrop(null, View.DragShadowBuilder(view), group.index, 0)
            }
            // Returning true consumes every touch event, so the row never gets click events.
            true
        }
    }

    fun removeGroup(group: PuzzleGroup) {
        val position = groups.indexOf(group)
        // A group that is not in the list is ignored.
        if (position >= 0) {
            groups.removeAt(position)
            notifyItemRemoved(position)
        }
    }
}
