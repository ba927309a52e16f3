package puzzle

import a2.PuzzleItem
import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * Pieces that move together. Each piece stands in the group at its place in the picture relative
 * to the others; groupRotation counts quarter turns, and only an unturned group joins or locks.
 */
class PuzzleGroup(context: Context, val index: Int) : RelativeLayout(context) {
    var canMove = true
    var groupRotation = 0

    val grouppedPieces: List<PuzzlePiece>
        get() = (0 until childCount).map { getChildAt(it) as PuzzlePiece }

    fun rotateGroup() {
        // groupRotation wraps at 4 while rotation keeps growing, so four turns leave 0 and 360
        // degrees.
        groupRotation = (groupRotation + 1) % 4
        rotation += 90f
    }

    /** Brings the turned angle back to the one that groupRotation counts (a full turn is 0). */
    fun resetRotation() {
        // groupRotation 3 sets 270 degrees.
        rotation = 90f * groupRotation
    }

    /** Turns happen about the group's centre, for a portrait picture's pieces as for a landscape one's. */
    fun applyOrientation(orientation: PuzzleItem.Orientation) {
        // Needs the group laid out first, because before that width and height are 0.
        pivotX = width / 2f
        pivotY = height / 2f
    }

    /** Takes the other group's pieces in, each at its place in the picture beside this group's. */
    fun absorb(other: PuzzleGroup) {
        if (other === this) return
        val params = layoutParams as LayoutParams
        // Needs at least one piece, or first() throws.
        val anchor = grouppedPieces.first()
        val anchorParams = anchor.layoutParams as LayoutParams
        // Where the picture's origin lies in the parent, found from the first piece and taken
        // before the views are removed. A group margin of 100, a piece margin of 20 and an xCoord
        // of 50 give 70.
        val originX = params.leftMargin + anchorParams.leftMargin - anchor.xCoord
        val originY = params.topMargin + anchorParams.topMargin - anchor.yCoord
        val pieces = grouppedPieces + other.grouppedPieces
        other.removeAllViews()
        (other.parent as? ViewGroup)?.removeView(other)
        removeAllViews()
        // Pieces are laid out from the smallest picture coordinates, and the group moves by the
        // same amount, so this group's pieces keep their place on screen.
        val minX = pieces.minOf { it.xCoord }
        val minY = pieces.minOf { it.yCoord }
        for (piece in pieces) {
            val pieceParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            pieceParams.leftMargin = piece.xCoord - minX
            pieceParams.topMargin = piece.yCoord - minY
            addView(piece, pieceParams)
        }
        params.leftMargin = originX + minX
        params.topMargin = originY + minY
        layoutParams = params
    }

    /** Whether the group may be locked: it holds pieces, all of this puzzle and none placed yet. */
    fun isComplete(allPieces: List<PuzzlePiece>) =
        childCount > 0 && grouppedPieces.all { it in allPieces && !it.placed }
}
