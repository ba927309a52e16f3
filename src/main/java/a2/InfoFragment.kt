/*
 * Shows the puzzle list's how-to-play panel by inflating one fixed layout, with no state and no
 * arguments.
 */
package a2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.cyravel.BirdPicturePuzzleGamesFree.R

/** The info panel of the puzzle list: how to play. */
class InfoFragment : Fragment() {
    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_info, container, false)

    companion object {
        fun newInstance() = InfoFragment()
    }
}
