/*
 * Inflates the game-over layout and looks up its title, three plain views, banner and three
 * buttons once, so callers use typed fields on root.
 */
package d2

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.google.android.gms.ads.AdView

/** View binding of layout/game_over. */
class GameOverBinding private constructor(val root: View) {
    val bannerAdView: AdView = root.findViewById(R.id.bannerAdView)
    val titleText: TextView = root.findViewById(R.id.titleText)
    val secondaryView: View = root.findViewById(R.id.secondaryView)
    val auxiliaryView: View = root.findViewById(R.id.auxiliaryView)
    val extraView: View = root.findViewById(R.id.extraView)
    val replayButton: Button = root.findViewById(R.id.replayButton)
    val watchAdButton: Button = root.findViewById(R.id.watchAdButton)
    val homeButton: Button = root.findViewById(R.id.homeButton)

    companion object {
        // With a null parent the tree is inflated detached, and the XML root's layout_ attributes
        // are not applied.
        fun inflate(inflater: LayoutInflater) = GameOverBinding(inflater.inflate(R.layout.game_over, null, false))
    }
}
