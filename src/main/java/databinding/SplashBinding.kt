/*
 * Inflates the splash layout and looks up its Lottie animation and start button once, for use
 * through root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.airbnb.lottie.LottieAnimationView
import com.cyravel.BirdPicturePuzzleGamesFree.R

/** View binding of layout/splash. */
class SplashBinding private constructor(val root: View) {
    val splashAnimation: LottieAnimationView = root.findViewById(R.id.splashAnimation)
    val startButton: Button = root.findViewById(R.id.startButton)

    companion object {
        fun inflate(inflater: LayoutInflater) = SplashBinding(inflater.inflate(R.layout.splash, null, false))
    }
}
