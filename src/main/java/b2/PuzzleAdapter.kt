/*
 * Binds each PuzzleItem of a fixed list to a row and forwards row clicks to one optional listener.
 * Each click passes the row's position at click time. A row shows the best time and level only
 * when time is above zero, and the lock mark only for locked puzzles.
 */
package b2

import a2.PuzzleItem
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyravel.BirdPicturePuzzleGamesFree.R

/** The puzzle list's items: picture, name, best time and level once solved, and the lock mark. */
class PuzzleAdapter(private val context: Context, private val puzzles: List<PuzzleItem>) :
    RecyclerView.Adapter<PuzzleAdapter.Holder>() {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Null until set, so clicks before then do nothing.
     */
    private var onItemClickListener: OnItemClickListener? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.puzzleImage)
        val name: TextView = view.findViewById(R.id.puzzleName)
        val stats: TextView = view.findViewById(R.id.puzzleStats)
        val lock: View = view.findViewById(R.id.lockMark)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun getItem(position: Int) = puzzles[position]

    override fun getItemCount() = puzzles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.puzzle_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val puzzle = puzzles[position]
        holder.image.setImageResource(puzzle.image)
        holder.name.text = puzzle.name
        // time is in milliseconds. For example, 125000 gives 125000 / 60000 = 2 minutes and 125000
        // / 1000 % 60 = 5 seconds. The empty string clears a recycled row's old text.
        holder.stats.text = if (puzzle.time > 0) context.getString(R.string.best_time,
            puzzle.time / 60000, puzzle.time / 1000 % 60, puzzle.level) else ""
        // Both states are set on every bind because rows are recycled.
        holder.lock.visibility = if (puzzle.isLocked) View.VISIBLE else View.GONE
        // bindingAdapterPosition is read at click time, so it reflects moves made since binding.
        // It is RecyclerView.NO_POSITION (-1) if the row is gone.
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(it, holder.bindingAdapterPosition) }
    }
}
