package puzzle

import android.content.Context
import android.graphics.Bitmap
import androidx.appcompat.widget.AppCompatImageView
import java.util.Random

/**
 * One jigsaw piece: its grid place, its bumps (an edge's bump fits the opposite bump of the piece
 * beside it), its bitmap with the bump offsets on each side, and the place it belongs at.
 */
class PuzzlePiece(context: Context) : AppCompatImageView(context) {
    /**
     * NO_BUMP marks a flat border edge; only MALE and FEMALE fit each other.
     */
    enum class BumpType { NO_BUMP, MALE_BUMP, FEMALE_BUMP }

    var row = 0
    var col = 0
    var idNo = 0
    var topBump: BumpType? = null
    var rightBump: BumpType? = null
    var bottomBump: BumpType? = null
    var leftBump: BumpType? = null

    /** The bumps in the order top, right, bottom, left. */
    var pieceBumps: Array<BumpType>? = null
    var offsetXLeft = 0
    var offsetXRight = 0
    var offsetYTop = 0
    var offsetYBottom = 0
    var xCoord = 0
    var yCoord = 0
    var pieceWidth = 0
    var pieceHeight = 0
    var widthWithoutOffset = 0
    var heightWithoutOffset = 0
    var borderPuzzleBitmap: Bitmap? = null
    var placed = false

    /**
     * The indices are top, right, bottom, left, in the same order as pieceBumps.
     */
    private val connected = BooleanArray(4)
    val connectedTop get() = connected[0]
    val connectedRight get() = connected[1]
    val connectedBottom get() = connected[2]
    val connectedLeft get() = connected[3]

    fun setConnectedTop(value: Boolean) { connected[0] = value }
    fun setConnectedRight(value: Boolean) { connected[1] = value }
    fun setConnectedBottom(value: Boolean) { connected[2] = value }
    fun setConnectedLeft(value: Boolean) { connected[3] = value }

    /**
     * Sets the bumps from the pieces already made (those above and to the left, in row-major
     * order): border edges are flat, the top and left fit the neighbours, the others are random.
     */
    fun setupNeighbours(rows: Int, cols: Int, pieces: List<PuzzlePiece>) {
        val random = Random()
        fun randomBump() = if (random.nextBoolean()) BumpType.MALE_BUMP else BumpType.FEMALE_BUMP
        // Gives MALE for anything but MALE, so a neighbour whose bumps are not set yet gets MALE,
        // not a fit.
        fun fitting(bump: BumpType?) =
            if (bump == BumpType.MALE_BUMP) BumpType.FEMALE_BUMP else BumpType.MALE_BUMP
        // Row-major index of the piece above. For example, with cols 4, row 2 and col 1, that is
        // index 5. It must already be set up.
        topBump = if (row == 0) BumpType.NO_BUMP else fitting(pieces[(row - 1) * cols + col].bottomBump)
        leftBump = if (col == 0) BumpType.NO_BUMP else fitting(pieces[row * cols + col - 1].rightBump)
        rightBump = if (col == cols - 1) BumpType.NO_BUMP else randomBump()
        bottomBump = if (row == rows - 1) BumpType.NO_BUMP else randomBump()
        // All four were assigned just above, so the !! cannot throw.
        pieceBumps = arrayOf(topBump!!, rightBump!!, bottomBump!!, leftBump!!)
    }
}
