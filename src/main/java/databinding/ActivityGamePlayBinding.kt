/*
 * Inflates the game screen's layout and looks up its reload and scroll buttons, pieces list,
 * puzzle area and slide puzzle container once. Callers show root and reach these views through the
 * typed fields.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.cyravel.BirdPicturePuzzleGamesFree.R

/** View binding of layout/activity_game_play. */
class ActivityGamePlayBinding private constructor(val root: View) {
    val btnReload: ImageButton = root.findViewById(R.id.btnReload)
    val piecesList: RecyclerView = root.findViewById(R.id.piecesList)
    val btnScrollBack: ImageButton = root.findViewById(R.id.btnScrollBack)
    val btnScrollForward: ImageButton = root.findViewById(R.id.btnScrollForward)
    val puzzleArea: RelativeLayout = root.findViewById(R.id.puzzleArea)
    val slidePuzzleContainer: FrameLayout = root.findViewById(R.id.slidePuzzleContainer)

    companion object {
        // With a null parent the tree is inflated detached, and the XML root's layout_ attributes
        // are not applied.
        fun inflate(inflater: LayoutInflater) =
            ActivityGamePlayBinding(inflater.inflate(R.layout.activity_game_play, null, false))
    }
}
