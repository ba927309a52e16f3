/*
 * Inflates the puzzle list screen's layout and looks up its four views once. The activity can then
 * show root and use the typed fields instead of repeated findViewById calls.
 */
package d2

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.cyravel.melopuzzlegames.controls.ValueSelector
import com.google.android.gms.ads.AdView

/** View binding of layout/activity_main. */
class ActivityMainBinding private constructor(val root: View) {
    val bannerAdView: AdView = root.findViewById(R.id.bannerAdView)
    val puzzleList: RecyclerView = root.findViewById(R.id.puzzleList)
    val categoryTabs: ValueSelector = root.findViewById(R.id.categoryTabs)
    val infoButton: ImageButton = root.findViewById(R.id.infoButton)

    companion object {
        // With a null parent the tree is inflated detached, and the XML root's layout_ attributes
        // are not applied.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
