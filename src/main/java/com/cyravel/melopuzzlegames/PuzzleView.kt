package com.cyravel.melopuzzlegames

import a2.PuzzleItem
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.Chronometer
import puzzle.PuzzleTile
import java.util.Random
import kotlin.math.abs

/**
 * The slide puzzle: the picture cut into gridSize x gridSize tiles, the last place blank. A tile
 * beside the blank slides into it when dragged or tapped. Once solved the view locks and stops the
 * timer.
 */
class PuzzleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var mTiles: Array<PuzzleTile?>? = null
    var mBlankLocation = 0
    var currentImage: Bitmap? = null
    var isLocked = false
    private var gridSize = 3
    private var timerView: Chronometer? = null
    private var dragged = -1
    private var downX = 0f
    private var downY = 0f
    private var dragOffset = 0f
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Solved when every place holds the tile of the same number. No tiles counts as unsolved.
     */
    val isSolved: Boolean
        get() = mTiles?.withIndex()?.all { (place, tile) -> tile?.number == place } ?: false

    fun setupPuzzle(savedTiles: Array<PuzzleTile?>?, savedBlankLocation: Int, timerView: Chronometer,
                    puzzleItem: PuzzleItem, gridSize: Int) {
        this.gridSize = gridSize
        this.timerView = timerView
        currentImage = BitmapFactory.decodeResource(resources, puzzleItem.image)
        // Saved tiles are reused only when they fit the current grid size. Otherwise a fresh
        // solved board is shuffled.
        if (savedTiles != null && savedTiles.size == gridSize * gridSize) {
            mTiles = savedTiles
            mBlankLocation = savedBlankLocation
        } else {
            mTiles = Array(gridSize * gridSize) { PuzzleTile(it) }
            // The blank starts at the last place, bottom right.
            mBlankLocation = gridSize * gridSize - 1
            shuffle()
        }
        requestLayout()
        refresh()
    }

    /** As large as the room allows, in the picture's proportions. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Until a picture is set, the default measure applies.
        val image = currentImage ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Fits the picture into the room: a 1000 x 500 picture in 800 x 800 scales by 0.8 to 800 x
        // 400.
        val scale = minOf(MeasureSpec.getSize(widthMeasureSpec) / image.width.toFloat(),
            MeasureSpec.getSize(heightMeasureSpec) / image.height.toFloat())
        setMeasuredDimension((image.width * scale).toInt(), (image.height * scale).toInt())
    }

    /** Random slides from the solved order, so the result can always be solved. */
    private fun shuffle() {
        val random = Random()
        // Only legal slides are made, so the board stays solvable. The walk repeats if it happens
        // to end solved.
        while (isSolved) {
            // 20 slides per cell gives 180 slides on a 3 x 3 grid.
            repeat(gridSize * gridSize * 20) {
                val neighbours = (0 until gridSize * gridSize).filter { isBesideBlank(it) }
                slide(neighbours[random.nextInt(neighbours.size)])
            }
        }
    }

    private fun isBesideBlank(place: Int): Boolean {
        val rowGap = abs(place / gridSize - mBlankLocation / gridSize)
        val colGap = abs(place % gridSize - mBlankLocation % gridSize)
        // Places must share a side. With grid 3, places 2 and 3 differ by one but have row gap 1
        // and column gap 2.
        return rowGap + colGap == 1
    }

    private fun slide(place: Int) {
        val tiles = mTiles!!
        // Swaps the tile and the blank, so the blank then sits where the tile was.
        tiles[mBlankLocation] = tiles[place].also { tiles[place] = tiles[mBlankLocation] }
        mBlankLocation = place
    }

    private fun tileWidth() = width / gridSize.toFloat()
    private fun tileHeight() = height / gridSize.toFloat()

    private fun placeAt(x: Float, y: Float): Int {
        // Clamped so that a touch on the outer edge still maps to a place.
        val col = (x / tileWidth()).toInt().coerceIn(0, gridSize - 1)
        val row = (y / tileHeight()).toInt().coerceIn(0, gridSize - 1)
        return row * gridSize + col
    }

    /** Whether the dragged tile slides along its row (else along its column) to the blank. */
    private fun alongRow() = dragged / gridSize == mBlankLocation / gridSize

    /** The tile's size in the direction that it slides. */
    private fun slideSize() = if (alongRow()) tileWidth() else tileHeight()

    /** Along the row or the column towards the blank, how far the finger has pulled the tile. */
    private fun pull(x: Float, y: Float): Float {
        // The pull is signed towards the blank and clamped from 0 to one tile, so pulling away
        // from the blank or past it counts as 0 or a full tile.
        val towards = if (alongRow()) (x - downX) * Integer.signum(mBlankLocation - dragged)
        else (y - downY) * Integer.signum(mBlankLocation - dragged)
        return towards.coerceIn(0f, slideSize())
    }

    fun onTouchDown(x: Float, y: Float) {
        val place = placeAt(x, y)
        dragged = if (isBesideBlank(place)) place else -1
        downX = x
        downY = y
        dragOffset = 0f
    }

    fun onTouchMove(x: Float, y: Float) {
        if (dragged < 0) return
        dragOffset = pull(x, y)
        invalidate()
    }

    /** Slides the tile when it was pulled half way or tapped; answers whether a tile moved. */
    fun onTouchUp(x: Float, y: Float): Boolean {
        if (dragged < 0) return false
        val size = slideSize()
        // A tap moves less than a tenth of a tile in both directions, which is under 10 px for a
        // 100 px tile.
        val tapped = abs(x - downX) < size / 10 && abs(y - downY) < size / 10
        // A drag must pull at least half a tile, 50 px for a 100 px tile.
        val moved = tapped || pull(x, y) >= size / 2
        if (moved) slide(dragged)
        dragged = -1
        refresh()
        return moved
    }

    /** Drops an unfinished drag, locks the solved puzzle and draws again. */
    fun refresh() {
        dragOffset = 0f
        // The lock and the timer follow the board, so a reloaded unsolved board unlocks again.
        if (isSolved) {
            isLocked = true
            timerView?.stop()
        } else {
            isLocked = false
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.DKGRAY)
        val image = currentImage ?: return
        val tiles = mTiles ?: return
        // Integer division: remainder pixels at the right and bottom of the picture are not drawn.
        val sourceWidth = image.width / gridSize
        val sourceHeight = image.height / gridSize
        for ((place, tile) in tiles.withIndex()) {
            // The blank place stays empty until the board is solved. Then the last tile fills it
            // and the whole picture shows.
            if (tile == null || (place == mBlankLocation && !isSolved)) continue
            var left = place % gridSize * tileWidth()
            var top = place / gridSize * tileHeight()
            if (place == dragged) {
                if (alongRow()) left += dragOffset * Integer.signum(mBlankLocation - place)
                else top += dragOffset * Integer.signum(mBlankLocation - place)
            }
            val source = Rect(tile.number % gridSize * sourceWidth, tile.number / gridSize * sourceHeight,
                (tile.number % gridSize + 1) * sourceWidth, (tile.number / gridSize + 1) * sourceHeight)
            // A one pixel inset on each side leaves a 2 px gap between tiles.
            val target = Rect(left.toInt() + 1, top.toInt() + 1,
                (left + tileWidth()).toInt() - 1, (top + tileHeight()).toInt() - 1)
            canvas.drawBitmap(image, source, target, paint)
        }
    }
}
