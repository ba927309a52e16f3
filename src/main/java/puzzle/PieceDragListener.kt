/*
 * Handles drag events over the puzzle area for groups dragged from the pieces list, finding each
 * group by the drag's local state as an index into groups. While the drag is over the area, the
 * shared shadow view follows the finger; it is hidden when the drag leaves, ends or drops. On a
 * drop the group is centred on the drop point, brought to front and removed from the list. After
 * layout its rotation and pivot are reset and the activity snaps it.
 */
package puzzle

import a2.PuzzleItem
import a2.SettingsFragment
import a2.SoundHelper
import adapter.PiecesListAdapter
import android.view.DragEvent
import android.view.View
import android.widget.RelativeLayout
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.cyravel.melopuzzlegames.GamePlayActivity

/**
 * The puzzle area's drop target: a group dragged from the pieces list stays where it is dropped,
 * leaves the list and is snapped like a group moved by touch. The shadow view follows the drag.
 */
class PieceDragListener(
    private val activity: GamePlayActivity,
    private val groups: ArrayList<PuzzleGroup>,
    private val adapter: PiecesListAdapter,
    private val puzzleItem: PuzzleItem
) : View.OnDragListener {
    override fun onDrag(view: View, event: DragEvent): Boolean {
        // An event without an Int local state is declined with false. An Int outside groups' range
        // throws IndexOutOfBoundsException.
        val group = groups[event.localState as? Int ?: return false]
        val shadow = activity.findViewById<View>(R.id.shadow_view)
        when (event.action) {
            DragEvent.ACTION_DRAG_LOCATION -> {
                shadow.visibility = View.VISIBLE
                // event.x is relative to this view, so adding view.x gives the parent's
                // coordinates, and subtracting half the shadow's size centres it on the finger.
                shadow.x = view.x + event.x - shadow.width / 2f
                shadow.y = view.y + event.y - shadow.height / 2f
            }

            DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> shadow.visibility = View.INVISIBLE
            DragEvent.ACTION_DROP -> {
                shadow.visibility = View.INVISIBLE
                val params = group.layoutParams as RelativeLayout.LayoutParams
                // For example, a drop at x 300 with a group 100 wide gives leftMargin 250, which
                // centres the group on the drop point.
                params.leftMargin = (event.x - group.width / 2f).toInt()
                params.topMargin = (event.y - group.height / 2f).toInt()
                group.layoutParams = params
                group.visibility = View.VISIBLE
                group.bringToFront()
                adapter.removeGroup(group)
                // Posted so it runs after the new layout params take effect, when the width and
                // height used for the pivot are measured.
                group.post {
                    group.resetRotation()
                    group.applyOrientation(puzzleItem.orientation!!)
                    // toleranceFor(3) gives 3 * 10 = 30 pixels.
                    val tolerance = SoundHelper.toleranceFor(SettingsFragment.toleranceSetting())
                    activity.snapGroup(group, tolerance.toDouble(), params)
                }
            }
        }
        // Returns true for every event, so the area keeps receiving this drag and reports drops as
        // handled.
        return true
    }
}
