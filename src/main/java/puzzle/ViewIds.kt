package puzzle

import com.cyravel.BirdPicturePuzzleGamesFree.R

/** The game screen's views that are looked up by id outside its binding. */
object ViewIds {
    const val PIECES_LIST = R.id.piecesList
    const val SHADOW_VIEW = R.id.shadow_view
    const val LOTTIE = R.id.lottie
}
