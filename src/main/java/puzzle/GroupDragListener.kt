package puzzle

import android.view.DragEvent
import android.view.View
import com.cyravel.BirdPicturePuzzleGamesFree.R

/** The pieces list takes back a piece dropped over it (it stays in the list); the shadow hides there. */
class GroupDragListener : View.OnDragListener {
    override fun onDrag(view: View, event: DragEvent): Boolean {
        if (event.action == DragEvent.ACTION_DRAG_ENTERED) {
            view.rootView.findViewById<View>(R.id.shadow_view)?.visibility = View.INVISIBLE
        }
        // Returning true for every event, including the start, keeps this view receiving the drag.
        return true
    }
}
