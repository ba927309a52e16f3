package helpers

import com.cyravel.BirdPicturePuzzleGamesFree.R

/** ValueSelector's attributes, in the index order that its init reads: wrapAround, textColor, textSize. */
object ValueSelectorStyleable {
    val ValueSelector = intArrayOf(R.attr.wrapAround, R.attr.textColor, R.attr.textSize)
}
