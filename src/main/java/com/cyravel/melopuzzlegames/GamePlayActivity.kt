/*
 * Runs one game screen that plays either a sliding-tile puzzle or a jigsaw cut from the chosen
 * picture, and picks the mode from a stored preference each time it needs it. onCreate restores or
 * reads the PuzzleItem, loads sounds, binds listeners and calls loadPuzzle. loadPuzzle resets the
 * timer and either hands the grid to PuzzleView or slices the picture into PuzzlePiece views, each
 * wrapped in its own PuzzleGroup. Releasing a dragged group ends in snapGroup, which joins
 * neighbours and locks finished groups. Solve checks lead to onPuzzleSolved, the star animation
 * and the GameOver screen, while elapsedTime is the timer value that pause, resume, lifecycle
 * callbacks and saved state all share.
 */
package com.cyravel.melopuzzlegames

import puzzle.GroupDragListener
import puzzle.PieceDragListener
import a2.PrefsHelper
import a2.PuzzleCategory
import puzzle.PuzzleGroup
import a2.PuzzleItem
import puzzle.PuzzlePiece
import puzzle.PuzzleTile
import a2.PuzzleType
import a2.SettingsFragment
import a2.SoundHelper
import adapter.PiecesListAdapter
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import databinding.ActivityGamePlayBinding
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Collections
import java.util.Random
import kotlin.math.abs

/**
 * Implements SettingsFragment.SettingsListener. The fragment reports changes through the callbacks
 * at the end of the class, and most of them only set needsReload, so the puzzle is rebuilt once,
 * when the panel closes.
 */
class GamePlayActivity : AppCompatActivity(), SettingsFragment.SettingsListener {
    private lateinit var timerView: Chronometer
    /**
     * Milliseconds of play time. The Chronometer shows elapsedRealtime minus its base, so resuming
     * sets base = now - elapsedTime and pausing stores elapsedTime = now - base. For example,
     * 45000 gives a base 45 seconds in the past, and the clock shows 0:45.
     */
    private var elapsedTime: Long = 0
    /**
     * Created in onCreate with room for two streams at once and released in onDestroy. The four
     * ids below are the values load returned, and they are passed to SoundHelper.playSound.
     */
    private lateinit var soundPool: SoundPool
    private var slideClickSoundId: Int = 0
    private var jigsawClickSoundId: Int = 0
    private var jigsawRotateSoundId: Int = 0
    private var starSoundId: Int = 0
    lateinit var settingsButton: ToggleButton
    private var soundEnabled = false
    private var vibrationEnabled = false
    private var settingsFragment: SettingsFragment? = null
    private var fullImageDialog: Dialog? = null
    /**
     * Pieces are kept in row-major order, so a piece's index equals its idNo (row * gridSize +
     * col). snapGroup relies on this to find neighbours by index arithmetic. The list is null
     * until the first jigsaw setup has run.
     */
    private var allPuzzlePieces: ArrayList<PuzzlePiece>? = null
    private var allPuzzleGroups: ArrayList<PuzzleGroup>? = null
    /**
     * These are the Int tag values stored on btnShowImage for the jigsaw hint cycle, which goes
     * hidden, then partial, then full, then back to hidden.
     */
    private val hiddenState = 0
    private val partialState = 1
    private val fullState = 2
    private var puzzleBitmap: Bitmap? = null
    private lateinit var helperImage: ImageView
    lateinit var puzzleItem: PuzzleItem
    /**
     * Set by the settings callbacks and consumed in onSettingsClosed, so any number of changes
     * made while the panel is open cause a single rebuild when it closes.
     */
    private var needsReload = false
    private var jigsawLayout: ViewGroup? = null
    private lateinit var btnShowImage: ImageButton
    /**
     * True from the start of loadPuzzle until setup finishes. For a jigsaw, setup finishes at the
     * end of the block posted in setupJigsawPuzzle, and the reload button ignores presses until
     * then.
     */
    private var isReloading = false
    private lateinit var binding: ActivityGamePlayBinding
    private var puzzleCategory: PuzzleCategory? = null
    /**
     * Looked up on first use. The slide touch listener in bindListeners is the first code that
     * reaches it.
     */
    private val slidePuzzleView by lazy { findViewById<PuzzleView>(R.id.slide_puzzle_view) }
    /**
     * Slide tiles and the blank index taken from saved state in onCreate. loadPuzzle passes them
     * to setupPuzzle once and then clears them.
     */
    private var savedTiles: Array<PuzzleTile?>? = null
    private var savedBlankLocation: Int = 0
    /**
     * Whether the settings panel has been added. It is saved under STATE_OF_FRAGMENT_KEY, restored
     * onto settingsButton in onCreate, and used by onBackPressed to close the panel instead of
     * leaving the screen.
     */
    private var settingsOpen = false
    /**
     * One listener is shared by every PuzzleGroup. It is built in bindListeners, which onCreate
     * runs before loadPuzzle, so it exists by the time setupJigsawPuzzle attaches it.
     */
    private lateinit var puzzleGroupTouchListener: View.OnTouchListener
    /**
     * Assigned inside the block posted by setupJigsawPuzzle. The two scroll buttons read it, so it
     * exists only after a jigsaw has been set up.
     */
    private lateinit var smoothScroller: RecyclerView.SmoothScroller
    private lateinit var piecesListAdapter: PiecesListAdapter


    companion object {
        private const val TAG = "GamePlayActivity"
        /**
         * Bundle key for settingsOpen. onSaveInstanceState writes it and onCreate reads it back.
         */
        private const val STATE_OF_FRAGMENT_KEY = "state_of_fragment"
    }

    /**
     * Reads the type from preferences as an enum name string on every call, with
     * SettingsFragment.defaultPuzzleType() as the default. valueOf throws IllegalArgumentException
     * if the stored text names no PuzzleType constant. Because the value is read again each time,
     * a type change takes effect at the next loadPuzzle.
     */
    private fun getPuzzleType(): PuzzleType {
        val puzzleType = PrefsHelper.getValue(
            this,
            PrefsHelper.prefsName(),
            PrefsHelper.puzzleTypeKey(),
            SettingsFragment.defaultPuzzleType().toString()
        )
        return PuzzleType.valueOf(puzzleType)
    }


    /**
     * Wires the reload, settings, hint and list-scroll buttons, the slide view's touch handling
     * and the shared group touch listener. onCreate calls it after the views are found and after
     * settingsButton.isChecked is restored, so restoring the checked state does not run the
     * settings listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindListeners() {
        binding.btnReload.setOnClickListener { v: View? ->

            val anim = RotateAnimation(
                0f, -360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
            // The button is disabled when its 400 ms spin starts and enabled again when it ends,
            // so a second press cannot land during the spin.
            anim.duration = 400
            anim.repeatCount = 0

            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    binding.btnReload.isEnabled = true
                }

                override fun onAnimationRepeat(animation: Animation) = Unit

                override fun onAnimationStart(animation: Animation) {
                    binding.btnReload.isEnabled = false
                }
            })
            binding.btnReload.startAnimation(anim)
            // A reload that is already running is not started again. isReloading is cleared when
            // loadPuzzle's setup finishes.
            if (!isReloading) {
                loadPuzzle()
            }
        }
        // Touches return false, and are ignored, while the view is locked or the settings panel is
        // open. Down and move events go straight to PuzzleView. On release a click sound plays
        // only when onTouchUp returns true, and the solve check runs after every release.
        slidePuzzleView.setOnTouchListener { v: View?, event: MotionEvent ->
            if (slidePuzzleView.isLocked || settingsButton.isChecked) false
            else when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    slidePuzzleView.onTouchDown(event.x, event.y)
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    slidePuzzleView.onTouchMove(event.x, event.y)
                    true
                }

                MotionEvent.ACTION_UP -> {
                    if (slidePuzzleView.onTouchUp(event.x, event.y))
                        SoundHelper.playSound(soundPool, slideClickSoundId, this@GamePlayActivity)
                    // onPuzzleSolved does nothing unless isPuzzleSolved returns true, so calling
                    // it on each release is how a finished slide puzzle is detected.
                    onPuzzleSolved()
                    true
                }

                else -> false

            }
        }

        // Checking the button spins it 180 degrees one way and opens the panel. Unchecking spins
        // it back the other way and closes the panel. In both cases the button stays disabled for
        // the 400 ms of the spin.
        settingsButton.setOnCheckedChangeListener { _, isChecked: Boolean ->
            val anim: RotateAnimation
            if (isChecked) {
                anim = RotateAnimation(
                    0f, 180f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
            } else {
                anim = RotateAnimation(
                    0f, -180f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
            }

            anim.duration = 400
            anim.repeatCount = 0

            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    settingsButton.isEnabled = true
                }

                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {
                    settingsButton.isEnabled = false
                }
            })
            settingsButton.startAnimation(anim)
            // hideSettingsFragment calls onSettingsClosed, which sets the button to unchecked. The
            // button is already unchecked at this point, so the listener does not run a second
            // time.
            if (isChecked) {

                showSettingsFragment()
            } else {
                hideSettingsFragment()
            }

            // pauseTimer stores now minus base into elapsedTime, and resumeTimer rebuilds the base
            // from it, so time spent in the settings panel is not counted.
            if (isChecked) {
                pauseTimer()
            } else {
                resumeTimer()
            }
        }

        // In slide mode the button opens the full-picture dialog. In jigsaw mode it steps the tag
        // through hidden, partial and full and swaps the icon at each step. helperImage is visible
        // in both the partial and the full state, and hideHelperImage is what treats the two
        // states differently.
        btnShowImage.setOnClickListener { v: View? ->

            if (getPuzzleType() == PuzzleType.SLIDE) {
                showFullImageDialog()
            } else {
                // For JIGSAW puzzles, toggle the image visibility
                val tag = btnShowImage.tag as Int

                // The Int tag is set by resetGameTimer, which loadPuzzle runs in onCreate, so the
                // cast above finds an Int before any click can arrive.
                if (tag == hiddenState) {
                    btnShowImage.tag = partialState
                    btnShowImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.outline_visibility_24_1
                        )
                    )
                    helperImage.visibility = View.VISIBLE
                } else if (tag == partialState) {
                    btnShowImage.tag = fullState
                    btnShowImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.outline_visibility_24_2
                        )
                    )
                    helperImage.visibility = View.VISIBLE
                } else if (tag == fullState) {
                    btnShowImage.tag = hiddenState
                    btnShowImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.outline_visibility_24_0
                        )
                    )
                    helperImage.visibility = View.INVISIBLE
                }
            }
        }

        // The work is posted to the list so that the layout manager's positions are current. For
        // example, first visible 8 and last visible 12 give 4, so the target is position 4. With
        // first visible 2 the target would be -2, so it is clamped to 0. Nothing happens when item
        // 0 is already fully visible.
        binding.btnScrollBack.setOnClickListener { v: View? ->
            binding.piecesList.post {

                val layoutmanager = binding.piecesList.layoutManager as LinearLayoutManager
                // Back scrolls the list by the number of items between the first visible and last
                // visible item, and never goes below position 0.
                if (layoutmanager.findFirstCompletelyVisibleItemPosition() != 0) {
                    val lastVisiblePosition =
                        layoutmanager.findLastVisibleItemPosition()
                    val firstVisiblePosition =
                        layoutmanager.findFirstVisibleItemPosition()
                    val positionsToScroll = lastVisiblePosition - firstVisiblePosition
                    Log.d("SCROLL", "positions to scroll : $positionsToScroll")
                    if (layoutmanager.findFirstVisibleItemPosition() - positionsToScroll >= 0)
                        smoothScroller.setTargetPosition(
                            layoutmanager.findFirstVisibleItemPosition() - positionsToScroll
                        )

                    else
                        smoothScroller.setTargetPosition(0)

                    layoutmanager.startSmoothScroll(
                        smoothScroller
                    )
                }
            }
        }
        // The target is the last visible item, even if it is only partly shown. SNAP_TO_START
        // brings that item to the start of the list, so with items 5 to 9 on screen, item 9
        // becomes the first one shown. Nothing happens when the last item is already fully
        // visible.
        binding.btnScrollForward.setOnClickListener { v: View? ->
            binding.piecesList.post {

                val layoutmanager = binding.piecesList.layoutManager as LinearLayoutManager
                val lastCompletelyVisiblePosition = layoutmanager.findLastCompletelyVisibleItemPosition()
                val itemCount = binding.piecesList.adapter!!.itemCount
                if (lastCompletelyVisiblePosition != itemCount - 1) {
                    val lastVisiblePosition =
                        layoutmanager.findLastVisibleItemPosition()
                    smoothScroller.setTargetPosition(lastVisiblePosition)
                    if (smoothScroller.targetPosition != RecyclerView.NO_POSITION
                    ) {
                        layoutmanager.startSmoothScroll(
                            smoothScroller
                        )
                    }
                }
            }
        }
        // Drags a PuzzleGroup by changing its RelativeLayout margins, treats a short, still touch
        // as a tap that may rotate it, and snaps the group on release. The fields hold the gesture
        // in progress from down to up, and one instance is shared by all groups.
        puzzleGroupTouchListener = object : View.OnTouchListener {
            private var downRawX = 0f
            private var downRawY = 0f
            private var startLeft = 0
            private var startTop = 0
            private var downTime = 0L
            private var touchSlop = 0
            // A tap must end within 200 ms of the down event and move less than the system touch
            // slop on both axes.
            private val maxTapDuration = 200 // milliseconds
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // While the settings panel is open, returning false lets the touch pass through
                // without moving anything.
                if (settingsButton.isChecked) return false
                val currX = event.rawX
                val currY = event.rawY
                touchSlop = ViewConfiguration.get(v.context).scaledTouchSlop
                // The tolerance comes from the user's tolerance setting, in pixels. snapGroup uses
                // the same value both for joining neighbours and for locking a group in place.
                val snapTolerance = SoundHelper.toleranceFor(SettingsFragment.toleranceSetting())
                val group = v as PuzzleGroup
                // A locked group, whose canMove was cleared by snapGroup, consumes the touch but
                // never moves.
                if (!group.canMove) return true
                // Any touch on a movable group clears the hint image when it is in the partial
                // state. The full state stays as it is.
                hideHelperImage()
                val layoutParams = v.layoutParams as RelativeLayout.LayoutParams
                when (event.action and MotionEvent.ACTION_MASK) {
                    // downRawX and downRawY hold the finger's offset from the group's margins, so
                    // later moves keep the grab point under the finger. For example, margin 100
                    // and rawX 130 give 30, and a finger at 200 then sets the margin to 170.
                    // startLeft and startTop record where the group started, to measure how far it
                    // moved.
                    MotionEvent.ACTION_DOWN -> {
                        downTime = Calendar.getInstance().timeInMillis
                        startLeft = layoutParams.leftMargin
                        startTop = layoutParams.topMargin
                        downRawX = currX - layoutParams.leftMargin
                        downRawY = currY - layoutParams.topMargin
                        group.bringToFront()
                    }

                    MotionEvent.ACTION_MOVE -> {
                        layoutParams.leftMargin = (currX - downRawX).toInt()
                        layoutParams.topMargin = (currY - downRawY).toInt()
                        // The large negative right and bottom margins give the group room past the
                        // parent's right and bottom edges, so its measured size is not cut down as
                        // it nears them.
                        layoutParams.bottomMargin = -1000
                        layoutParams.rightMargin = -1000
                        v.layoutParams = layoutParams
                    }

                    MotionEvent.ACTION_UP -> {
                        // With a touch slop of 16 px, a release 5 px right and 3 px down after 150
                        // ms counts as a tap. The same release after 250 ms, or a move of 20 px,
                        // counts as a drag. A tap rotates the group only when the rotation
                        // preference is on.
                        val duration = Calendar.getInstance().timeInMillis - downTime
                        var rotate = false
                        if (
                            Math.abs(layoutParams.leftMargin - startLeft) < touchSlop &&
                            Math.abs(layoutParams.topMargin - startTop) < touchSlop &&
                            duration < maxTapDuration
                        ) {
                            // It was a tap! Rotate the group (and piece)
                            rotate = PrefsHelper.getValue(
                                this@GamePlayActivity,
                                PrefsHelper.prefsName(),
                                PrefsHelper.rotationKey(),
                                SettingsFragment.defaultRotation()
                            )
                        }

                        if (rotate) {
                            // A rotated group keeps a non-zero groupRotation, and snapGroup
                            // neither joins nor locks it until it is turned back to 0.
                            group.rotateGroup()
                            SoundHelper.playSound(
                                soundPool,
                                jigsawRotateSoundId,
                                this@GamePlayActivity,
                            )
                        }
                        // Runs after this event returns and after every release, taps included. It
                        // calls resetRotation and applyOrientation on the group, then passes the
                        // drag's layoutParams to snapGroup. puzzleItem.orientation must not be
                        // null here.
                        v.post {
                            group.resetRotation()
                            group.applyOrientation(puzzleItem.orientation!!)
                            Log.d(
                                TAG,
                                "Left margin " + layoutParams.leftMargin + " top margin->" + layoutParams.topMargin
                            )
                            snapGroup(group, snapTolerance.toDouble(), layoutParams)
                        }
                    }
                }
                return true
            }
        }
    }

    /**
     * Removes the panel with the slide-out animation if a fragment is attached in
     * R.id.fragment_settings, then runs onSettingsClosed so a pending needsReload is applied.
     * settingsOpen is cleared even when no fragment was found.
     */
    private fun hideSettingsFragment() {
        val settingsFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_settings) as SettingsFragment?
        if (settingsFragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.slide_in_from_left,  // enter animation
                R.anim.slide_out_to_left // exit animation

            )
                .remove(settingsFragment)
                .commit()
            onSettingsClosed()
        }
        settingsOpen = false

    }


    /**
     * Starts the clock from zero, returns the hint to the hidden state, and shows or hides the
     * Chronometer according to the timer-visible preference, which defaults to visible. loadPuzzle
     * calls this, so every reload restarts the time.
     */
    private fun resetGameTimer() {
        elapsedTime = 0
        timerView.base = SystemClock.elapsedRealtime() - elapsedTime
        timerView.start()

        // Reset hint image
        btnShowImage.tag = hiddenState
        helperImage.visibility = View.INVISIBLE
        btnShowImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.outline_visibility_24_0))

        val timerVisible = PrefsHelper.getValue(
            this,
            PrefsHelper.prefsName(),
            PrefsHelper.timerVisibleKey(),
            true
        )

        timerView.visibility = if (timerVisible) View.VISIBLE else View.INVISIBLE
    }

    // Helper function to check if the puzzle is solved
    private fun isPuzzleSolved(): Boolean {
        // For a jigsaw, the puzzle is solved when allPuzzlePieces exists and every piece is
        // placed. A null list counts as unsolved, while an empty list counts as solved because the
        // loop never runs. For a slide puzzle, PuzzleView is asked only when its tiles exist, and
        // the answer is false otherwise.
        if (getPuzzleType() == PuzzleType.JIGSAW) {
            val puzzlePieces: ArrayList<PuzzlePiece>? = allPuzzlePieces
            if (puzzlePieces != null) {
                for (piece in puzzlePieces) {
                    if (!piece.placed) {
                        return false
                    }
                }
                return true
            }
            return false
        } else {
            // For SLIDE puzzles, check that the tiles exist before asking
            return if (slidePuzzleView.mTiles != null) slidePuzzleView.isSolved else false
        }
    }


    /**
     * Removing the view and adding it back at index 0 puts it first in the parent's child order,
     * which is drawn first, so it appears beneath its siblings. A view with no parent is left
     * alone.
     */
    private fun sendViewToBack(view: View) {
        val parent = view.parent as ViewGroup?
        if (parent != null) {
            parent.removeView(view)
            parent.addView(view, 0) // Re-add at index 0
        }
    }

    /**
     * Shows the slide puzzle's current image in a dialog that only its close button dismisses,
     * because touches outside are ignored. The timer pauses when the dialog opens and resumes when
     * it closes, unless the settings panel is already holding it paused.
     */
    private fun showFullImageDialog() {
        if (!settingsButton.isChecked) {
            pauseTimer();
        }
        fullImageDialog = Dialog(this, R.style.SlideImageHelperStyle)
        fullImageDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Inflate the dialog layout
        val window = fullImageDialog!!.window
        window!!.setGravity(Gravity.CENTER_HORIZONTAL)
        fullImageDialog!!.setContentView(R.layout.full_image_dialog)

        fullImageDialog!!.setCanceledOnTouchOutside(false)

        // Get the ImageView and set the full image
        val fullImageView: ImageView = fullImageDialog!!.findViewById(R.id.iVFullImage)
        // The picture's frame follows the item's orientation: 4:3 for landscape and 3:4 for
        // anything else.
        if (puzzleItem.orientation == PuzzleItem.Orientation.LANDSCAPE) {
            (fullImageView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
                "4:3"
        } else {
            (fullImageView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
                "3:4"
        }
        fullImageDialog!!.findViewById<View>(R.id.bFullScreenClose)
            .setOnClickListener { v: View? ->
                fullImageDialog!!.dismiss()
                if (!settingsButton.isChecked) {
                    resumeTimer();
                }
            }
        fullImageView.setImageBitmap(slidePuzzleView.currentImage)
        fullImageDialog!!.show()
    }


    /**
     * A new SettingsFragment is created each time and added into the container, which is brought
     * to the front so the panel draws over the puzzle. The transaction goes on the back stack and
     * is committed with commitAllowingStateLoss, which lets it run even after state has been
     * saved.
     */
    private fun showSettingsFragment() {
        settingsFragment = SettingsFragment()

        val fragmentContainer = findViewById<View>(R.id.fragment_settings)
        fragmentContainer.bringToFront()

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_from_left,  // enter animation
                R.anim.slide_out_to_left // exit animation
            ).add(R.id.fragment_settings, settingsFragment!!)
            .addToBackStack(null)
            .commitAllowingStateLoss()

        settingsOpen = true
    }

    /**
     * Slices the picture shown in helperImage into gridSize × gridSize PuzzlePiece views in
     * row-major order. Each piece is cut with extra room for its knobs and masked to its outline.
     * This must run after helperImage is laid out, because it reads the view's size, left and top,
     * and image matrix. The drawable must be a BitmapDrawable.
     */
    private fun createPuzzlePieces(): ArrayList<PuzzlePiece> {
        val gridSize = PrefsHelper.getValue(
            this,
            PrefsHelper.prefsName(),
            PrefsHelper.gridSizeKey(),
            SettingsFragment.defaultGridSize()
        )

        val pieces = ArrayList<PuzzlePiece>(gridSize * gridSize)
        val drawable = helperImage.drawable // Get the drawable from the ImageView
        val sourceBitmap = (drawable as BitmapDrawable).bitmap

        // Get the displayed image size and its offset inside the ImageView
        val dimensions = getImageDimensions(helperImage)

        val offsetX: Int
        val offsetY: Int
        val scaledImageWidth: Int
        val scaledImageHeight: Int

        // getImageDimensions returns offsetX, offsetY, width and height of the picture as drawn.
        // If the width or height is not positive, the whole view size is used with no offset, and
        // the case is recorded to Crashlytics.
        if (dimensions[2] > 0 && dimensions[3] > 0) {
            offsetX = dimensions[0]
            offsetY = dimensions[1]
            scaledImageWidth = dimensions[2]
            scaledImageHeight = dimensions[3]
        } else {
            scaledImageWidth = helperImage.width
            scaledImageHeight = helperImage.height
            offsetX = 0
            offsetY = 0
            FirebaseCrashlytics.getInstance().recordException(Exception("dimensions[2] <= 0 || dimensions[3] <= 0"))
        }

        // For example, a 1200×800 picture drawn at scale 0.75 in an 800×600 view is 900×600 with
        // offsets -50 and 0. The width becomes 900 - 100 = 800 and the height stays 600. abs()
        // crops equal amounts from both sides of the overflow, so only the visible part is cut
        // into pieces.
        val mainSourceBitmapWidth = scaledImageWidth - 2 * abs(offsetX)
        val mainSourceBitmapHeight = scaledImageHeight - 2 * abs(offsetY)

        // Scale the bitmap to the displayed image size
        val scaledBitmap =
            Bitmap.createScaledBitmap(sourceBitmap, scaledImageWidth, scaledImageHeight, true)
        val cleanScaledBitmap =
            Bitmap.createBitmap(
                scaledBitmap,
                abs(offsetX),
                abs(offsetY),
                mainSourceBitmapWidth,
                mainSourceBitmapHeight
            )
        // In that example with gridSize 4, each piece body is 200×150. Integer division drops any
        // remainder pixels at the right and bottom edges.
        val pieceWidth = mainSourceBitmapWidth / gridSize
        val pieceHeight = mainSourceBitmapHeight / gridSize
        var pieceNo = 0
        var offsetYTop: Int

        for (i in 0..<gridSize) {
            for (j in 0..<gridSize) {
                var offsetXLeft: Int
                val offsetXRight: Int
                val currentPiece = PuzzlePiece(this)
                currentPiece.row = i
                currentPiece.col = j
                // setupNeighbours is given the grid size and the pieces created so far, before the
                // bump types are read below.
                currentPiece.setupNeighbours(gridSize, gridSize, pieces)

                // A male knob needs extra room outside the body, a quarter of the body size on
                // that side. With 200×150 bodies that is 50 px horizontally and 37 px vertically.
                // The piece keeps each offset so that snapGroup can find its body edges, and sides
                // without a male knob get 0.
                offsetXRight = if (currentPiece.rightBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    (pieceWidth / 4).also { currentPiece.offsetXRight = it }
                } else 0


                offsetXLeft = if (currentPiece.leftBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    (pieceWidth / 4).also { currentPiece.offsetXLeft = it }
                } else 0


                offsetYTop = if (currentPiece.topBump == PuzzlePiece.BumpType.MALE_BUMP) {
                    (pieceHeight / 4).also { currentPiece.offsetYTop = it }
                } else 0


                val offsetYBottom =
                    if (currentPiece.bottomBump == PuzzlePiece.BumpType.MALE_BUMP) {
                        (pieceHeight / 4).also { currentPiece.offsetYBottom = it }
                    } else 0


                // Female sockets cut inward by the same quarter depth but need no extra room, so
                // these depths are computed whatever the bump types are.
                val offsetXRightInt: Int = pieceWidth / 4
                val offsetYBottomInt: Int = pieceHeight / 4


                // xCoord and yCoord are the top-left of the piece's bitmap within the picture,
                // shifted by helperImage's left and top. snapGroup compares against this spot and
                // places the piece there. For example, row 1, col 2 with a 50 px left knob and no
                // top knob gives x = 400 - 50 and y = 150, each plus the image's offset.
                val xCoord = j * pieceWidth - offsetXLeft
                val yCoord = i * pieceHeight - offsetYTop


                currentPiece.xCoord = xCoord + helperImage.left
                currentPiece.yCoord = yCoord + helperImage.top

                // For example, a 200×150 body with knobs on its left and top grows to a 250×187
                // bitmap.
                val totalPieceWidth: Int = pieceWidth + offsetXLeft + offsetXRight
                val totalPieceHeight: Int = pieceHeight + offsetYTop + offsetYBottom

                currentPiece.pieceWidth = totalPieceWidth
                currentPiece.pieceHeight = totalPieceHeight
                currentPiece.widthWithoutOffset = pieceWidth
                currentPiece.heightWithoutOffset = pieceHeight;

                // xBmp is the x coordinate for the main source bitmap space
                val xBmp = if (j == 0) j else j * pieceWidth - offsetXLeft

                // yBmp is the y coordinate for the main source bitmap space
                val yBmp = if (i == 0) i else i * pieceHeight - offsetYTop

                // create a piece from main bitmap
                val bmp: Bitmap = Bitmap.createBitmap(
                    cleanScaledBitmap, xBmp, yBmp,
                    totalPieceWidth, totalPieceHeight
                )

                // bmp is the rectangle that starts one knob's width left of and above the body, so
                // a male knob takes its pixels from the neighbour's area. Row 0 and column 0 start
                // at 0. The plain crop is set here first and is replaced by the masked image
                // further down.
                currentPiece.setImageBitmap(bmp)

                Log.d(
                    "BITMAP",
                    "#########################splitImage: piece no##############: $pieceNo ##### bumps ${currentPiece.topBump!!} ${currentPiece.rightBump} ${currentPiece.bottomBump} ${currentPiece.leftBump}"
                )
                Log.d(
                    "BITMAP",
                    "xCoord :${currentPiece.xCoord}  yCoord :${currentPiece.yCoord} pieceWidth $pieceWidth piece Height $pieceHeight offsetXLEft $offsetXLeft offsetRight $offsetXRight offsetYTop $offsetYTop offsetYBottom $offsetYBottom"
                )

                // Bitmap for the masked piece image
                val currentPuzzleBitmap =
                    Bitmap.createBitmap(totalPieceWidth, totalPieceHeight, Bitmap.Config.ARGB_8888)

                // Bitmap holding only the piece border
                val border =
                    Bitmap.createBitmap(totalPieceWidth, totalPieceHeight, Bitmap.Config.ARGB_8888)

                // Size of the piece body without the bump offsets
                val limitRight = bmp.width - offsetXLeft - offsetXRight
                // limitRight and limitBottom are the body's width and height inside bmp, and they
                // are the base for the knob fractions below.
                val limitBottom = bmp.height - offsetYTop - offsetYBottom

                // Both canvases receive the same outline. One gets the photo clipped to the
                // outline as well, and the other gets only the strokes.
                val canvas = Canvas(currentPuzzleBitmap)
                val borderCanvas = Canvas(border)

                val path = Path()
                // The outline starts at the body's top-left corner and runs clockwise, one edge at
                // a time according to that side's bump type. close() on the left edge joins it
                // back to the start.
                path.moveTo(offsetXLeft.toFloat(), offsetYTop.toFloat())

                // Edges in order TOP - RIGHT - BOTTOM - LEFT
                for (edge in 0..3) {
                    // pieceBumps is indexed top, right, bottom, left, matching the loop order.
                    // Each edge continues from the point where the previous edge ended.
                    val bumpType = currentPiece.pieceBumps!![edge]
                    when (bumpType) {
                        // A flat side is a straight line to the next body corner. offsetYBottom is
                        // 0 unless the bottom has a male knob, so on a flat bottom edge bmp.height
                        // is the body's bottom.
                        PuzzlePiece.BumpType.NO_BUMP -> {
                            if (edge == 0) path.lineTo(
                                bmp.width - offsetXRight.toFloat(),
                                offsetYTop.toFloat()
                            )
                            if (edge == 1) path.lineTo(
                                bmp.width - offsetXRight.toFloat(),
                                bmp.height - offsetYBottom.toFloat()
                            )
                            if (edge == 2) path.lineTo(
                                offsetXLeft.toFloat(),
                                bmp.height.toFloat()
                            )
                            if (edge == 3) {
                                path.close()
                            }
                        }

                        // A male knob starts and ends at 3/8 and 5/8 of the body edge, and its tip
                        // touches the bitmap's outer edge, which is y = 0 for the top. For
                        // example, with limitRight 200 and offsetXLeft 0 the top knob runs from x
                        // 75 to 125 with its tip at x 100. Integer maths gives 112 and 87 for the
                        // 9/16 and 7/16 control points.
                        PuzzlePiece.BumpType.MALE_BUMP -> {
                            if (edge == 0) {
                                path.lineTo((limitRight * 3 / 8 + offsetXLeft).toFloat(), offsetYTop.toFloat())
                                path.cubicTo(
                                    (limitRight * 9 / 16 + offsetXLeft).toFloat(),
                                    offsetYTop.toFloat(),
                                    offsetXLeft + limitRight * 0f,
                                    0f,
                                    (limitRight / 2 + offsetXLeft).toFloat(),
                                    0f
                                )
                                path.cubicTo(
                                    offsetXLeft + limitRight * 1f,
                                    0f,
                                    (limitRight * 7 / 16 + offsetXLeft).toFloat(),
                                    offsetYTop.toFloat(),
                                    (limitRight * 5 / 8 + offsetXLeft).toFloat(),
                                    offsetYTop.toFloat()
                                )
                                path.lineTo(bmp.width - offsetXRight.toFloat(), offsetYTop.toFloat())
                            }
                            // The same shape is drawn on the right side, with its tip at
                            // bmp.width. That width includes offsetXRight, the room kept for this
                            // knob.
                            if (edge == 1) {
                                path.lineTo(
                                    bmp.width - offsetXRight.toFloat(),
                                    (limitBottom * 3 / 8 + offsetYTop).toFloat()
                                )
                                path.cubicTo(
                                    bmp.width - offsetXRight.toFloat(),
                                    (limitBottom * 9 / 16 + offsetYTop).toFloat(),
                                    bmp.width.toFloat(),
                                    offsetYTop.toFloat(),
                                    bmp.width.toFloat(),
                                    (offsetYTop + limitBottom / 2).toFloat()
                                )
                                path.cubicTo(
                                    bmp.width.toFloat(),
                                    bmp.height - offsetYBottom.toFloat(),
                                    bmp.width - offsetXRight.toFloat(),
                                    (limitBottom * 7 / 16 + offsetYTop).toFloat(),
                                    bmp.width - offsetXRight.toFloat(),
                                    (offsetYTop + limitBottom * 5 / 8).toFloat()
                                )
                                path.lineTo(
                                    bmp.width - offsetXRight.toFloat(),
                                    bmp.height - offsetYBottom.toFloat()
                                )
                            }
                            // Along the bottom the knob is drawn right to left, from 5/8 to 3/8,
                            // with its tip at bmp.height. This keeps the outline running
                            // clockwise.
                            if (edge == 2) {
                                path.lineTo(
                                    (limitRight * 5 / 8 + offsetXLeft).toFloat(),
                                    bmp.height - offsetYBottom.toFloat()
                                )
                                path.cubicTo(
                                    (limitRight * 7 / 16 + offsetXLeft).toFloat(),
                                    bmp.height - offsetYBottom.toFloat(),
                                    bmp.width - offsetXRight.toFloat(),
                                    bmp.height.toFloat(),
                                    (limitRight / 2 + offsetXLeft).toFloat(),
                                    bmp.height.toFloat()
                                )
                                path.cubicTo(
                                    offsetXLeft.toFloat(),
                                    bmp.height.toFloat(),
                                    (limitRight * 9 / 16 + offsetXLeft).toFloat(),
                                    bmp.height - offsetYBottom.toFloat(),
                                    (limitRight * 3 / 8 + offsetXLeft).toFloat(),
                                    bmp.height - offsetYBottom.toFloat()
                                )
                                path.lineTo(offsetXLeft.toFloat(), bmp.height - offsetYBottom.toFloat())
                            }
                            // The left knob is drawn bottom to top with its tip at x = 0, and the
                            // outline is then closed back to the starting corner.
                            if (edge == 3) {
                                path.lineTo(offsetXLeft.toFloat(), (limitBottom * 5 / 8 + offsetYTop).toFloat())
                                path.cubicTo(
                                    offsetXLeft.toFloat(),
                                    (limitBottom * 7 / 16 + offsetYTop).toFloat(),
                                    0f,
                                    bmp.height - offsetYBottom.toFloat(),
                                    0f,
                                    (limitBottom / 2 + offsetYTop).toFloat()
                                )
                                path.cubicTo(
                                    0f,
                                    offsetYTop.toFloat(),
                                    offsetXLeft.toFloat(),
                                    (limitBottom * 9 / 16 + offsetYTop).toFloat(),
                                    offsetXLeft.toFloat(),
                                    (limitBottom * 3 / 8 + offsetYTop).toFloat()
                                )
                                path.close()
                            }
                        }

                        // A female socket starts on the body edge and dents inward by a quarter of
                        // the body. For example, it goes 37 px into a 150 px tall body. offsetYTop
                        // is 0 when the top has no male knob, so y = 0 here is the body's top
                        // edge.
                        PuzzlePiece.BumpType.FEMALE_BUMP -> {
                            if (edge == 0) {
                                path.lineTo((limitRight * 3 / 8 + offsetXLeft).toFloat(), 0f)
                                path.cubicTo(
                                    (limitRight * 9 / 16 + offsetXLeft).toFloat(),
                                    0f,
                                    offsetXLeft.toFloat(),
                                    offsetYBottomInt.toFloat(),
                                    (offsetXLeft + limitRight / 2).toFloat(),
                                    offsetYBottomInt.toFloat()
                                )
                                path.cubicTo(
                                    offsetXLeft + limitRight * 1f,
                                    offsetYBottomInt.toFloat(),
                                    (limitRight * 7 / 16 + offsetXLeft).toFloat(),
                                    0f,
                                    (offsetXLeft + limitRight * 5 / 8).toFloat(),
                                    0f
                                )
                                path.lineTo(bmp.width - offsetXRight.toFloat(), 0f)
                            }
                            // On the right, bmp.width is the body's right edge, because
                            // offsetXRight is 0 without a male knob. The socket reaches
                            // offsetXRightInt pixels inside that edge.
                            if (edge == 1) {
                                path.lineTo(bmp.width.toFloat(), (limitBottom * 3 / 8 + offsetYTop).toFloat())
                                path.cubicTo(
                                    bmp.width.toFloat(),
                                    (limitBottom * 9 / 16 + offsetYTop).toFloat(),
                                    bmp.width.toFloat() - offsetXRightInt,
                                    offsetYTop.toFloat(),
                                    bmp.width.toFloat() - offsetXRightInt,
                                    (limitBottom / 2 + offsetYTop).toFloat()
                                )
                                path.cubicTo(
                                    bmp.width.toFloat() - offsetXRightInt,
                                    bmp.height - offsetYBottom.toFloat(),
                                    bmp.width.toFloat(),
                                    (limitBottom * 7 / 16 + offsetYTop).toFloat(),
                                    bmp.width.toFloat(),
                                    (offsetYTop + limitBottom * 5 / 8).toFloat()
                                )
                                path.lineTo(
                                    bmp.width.toFloat(),
                                    bmp.height - offsetYBottom.toFloat()
                                )
                            }
                            // Along the bottom the socket is drawn right to left and rises
                            // offsetYBottomInt pixels above bmp.height, which is the body bottom
                            // when that side has no male knob.
                            if (edge == 2) {
                                path.lineTo(
                                    (limitRight * 5 / 8 + offsetXLeft).toFloat(),
                                    bmp.height.toFloat()
                                )
                                path.cubicTo(
                                    (limitRight * 7 / 16 + offsetXLeft).toFloat(),
                                    bmp.height.toFloat(),
                                    bmp.width - offsetXRight.toFloat(),
                                    bmp.height - offsetYBottomInt.toFloat(),
                                    (limitRight / 2 + offsetXLeft).toFloat(),
                                    bmp.height - offsetYBottomInt.toFloat()
                                )
                                path.cubicTo(
                                    offsetXLeft.toFloat(),
                                    bmp.height - offsetYBottomInt.toFloat(),
                                    (limitRight * 9 / 16 + offsetXLeft).toFloat(),
                                    bmp.height.toFloat(),
                                    (limitRight * 3 / 8 + offsetXLeft).toFloat(),
                                    bmp.height.toFloat()
                                )
                                path.lineTo(offsetXLeft.toFloat(), bmp.height.toFloat())
                            }
                            // The left socket goes offsetXRightInt pixels in from x = 0. That
                            // value is a quarter of the body width, the same depth used on the
                            // right.
                            if (edge == 3) {
                                path.lineTo(0f, (limitBottom * 5 / 8 + offsetYTop).toFloat())
                                path.cubicTo(
                                    0f, (limitBottom * 7 / 16 + offsetYTop).toFloat(),
                                    offsetXRightInt.toFloat(),
                                    bmp.height - offsetYBottom.toFloat(),
                                    offsetXRightInt.toFloat(),
                                    (limitBottom / 2 + offsetYTop).toFloat()
                                )
                                path.cubicTo(
                                    offsetXRightInt.toFloat(),
                                    offsetYTop.toFloat(),
                                    0f,
                                    (limitBottom * 9 / 16 + offsetYTop).toFloat(),
                                    0f,
                                    (limitBottom * 3 / 8 + offsetYTop).toFloat()
                                )
                                path.close()
                            }
                        }
                    }
                }


                // The outline is filled opaque first. SRC_IN then draws the photo only where that
                // fill is, so the pixels outside the outline stay transparent.
                val paint = Paint()
                paint.color = Color.BLACK
                paint.style = Paint.Style.FILL

                canvas.drawPath(path, paint)
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                canvas.drawBitmap(bmp, 0f, 0f, paint)


                val whiteOutlinePaint = Paint()

                // ANDing with the mask keeps the colour and halves the alpha. The result is a
                // half-transparent 8 px white stroke, with a 3 px half-transparent black stroke
                // drawn over it.
                whiteOutlinePaint.color = Color.WHITE and 0x80ffffff.toInt()
                whiteOutlinePaint.style = Paint.Style.STROKE
                whiteOutlinePaint.strokeWidth = 8f


                canvas.drawPath(path, whiteOutlinePaint)
                // The border bitmap gets the same two strokes without the photo, and the piece
                // keeps it as borderPuzzleBitmap.
                borderCanvas.drawPath(path, whiteOutlinePaint)


                val blackOutlinePaint = Paint()
                blackOutlinePaint.color = Color.BLACK and 0x80000000.toInt()
                blackOutlinePaint.style = Paint.Style.STROKE
                blackOutlinePaint.strokeWidth = 3f

                canvas.drawPath(path, blackOutlinePaint)
                borderCanvas.drawPath(path, blackOutlinePaint)

                // The masked image replaces the plain crop. idNo and the view id are both the
                // row-major index, so row 2, col 3 in a grid of 4 gets 11.
                currentPiece.setImageBitmap(currentPuzzleBitmap)
                currentPiece.borderPuzzleBitmap = border
                currentPiece.idNo = pieceNo
                currentPiece.id = pieceNo
                pieces.add(currentPiece)
                pieceNo++
            }
        }


        return pieces
    }

    /**
     * The slicing is posted on helperImage so it runs once the view has a size and an image
     * matrix. Each piece is put into its own PuzzleGroup, which is added hidden to puzzleArea with
     * the shared touch listener. A shuffled copy of the groups feeds the list adapter, and drag
     * listeners on the list and the area handle moves between them. isReloading is cleared at the
     * end of the posted block.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupJigsawPuzzle() {
        // Created before the post, so between this call and the posted block the list is empty,
        // not null.
        allPuzzleGroups = ArrayList()

        helperImage.post {

            allPuzzlePieces = createPuzzlePieces()
            var i = 0
            for (piece in allPuzzlePieces!!) {
                val puzzleGroup = PuzzleGroup(this, i)
                puzzleGroup.layoutParams =
                    RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                puzzleGroup.addView(piece)
                // Groups start hidden in the play area. The list adapter receives these same group
                // objects.
                puzzleGroup.visibility = View.INVISIBLE
                binding.puzzleArea.addView(puzzleGroup) // Add group to the puzzle area
                allPuzzleGroups!!.add(puzzleGroup)
                puzzleGroup.setOnTouchListener(puzzleGroupTouchListener)
                i++
            }

            // At the start of a level, rotate the groups randomly if rotation is enabled
            for (i in allPuzzleGroups!!.indices) {
                // The rotation preference is read again for each group. When it is off, every
                // group keeps rotation 0.
                val rotate = PrefsHelper.getValue(
                    this,
                    PrefsHelper.prefsName(),
                    PrefsHelper.rotationKey(),
                    SettingsFragment.defaultRotation()
                )
                if (rotate) {
                    val rand = Random()
                    // randomRot 1, 2 or 3 turns the group 90, 180 or 270 degrees with
                    // groupRotation 1 to 3. randomRot 4 sets 360 degrees and groupRotation 0,
                    // which snapGroup treats as unrotated.
                    val randomRot = rand.nextInt(4) + 1 // random number 1 or 2 or 3 or 4
                    allPuzzleGroups!![i].rotation = (90 * randomRot).toFloat()
                    allPuzzleGroups!![i].groupRotation = randomRot % 4
                }
            }


            // SNAP_TO_START makes a smooth scroll bring its target item to the start of the list.
            // Both scroll buttons depend on this.
            smoothScroller = object : LinearSmoothScroller(this) {
                override fun getHorizontalSnapPreference(): Int {
                    return SNAP_TO_START
                }

                override fun getVerticalSnapPreference(): Int {
                    return SNAP_TO_START
                }
            }
            // Only the list's order is shuffled. allPuzzleGroups keeps the groups in index order,
            // and that list is what the area's drag listener receives.
            val shuffledArray = ArrayList(allPuzzleGroups)
            Collections.shuffle(shuffledArray)
            val shadowView = findViewById<ImageView>(R.id.shadow_view)

            piecesListAdapter = PiecesListAdapter(this, shuffledArray, shadowView)
            binding.piecesList.adapter = piecesListAdapter
            val layoutmanager: LinearLayoutManager = LinearLayoutManager(this)
            binding.piecesList.layoutManager = layoutmanager
            binding.piecesList.setOnDragListener(GroupDragListener())
            binding.puzzleArea.setOnDragListener(
                PieceDragListener(
                    this, allPuzzleGroups!!,
                    piecesListAdapter, puzzleItem
                )
            )
            isReloading = false
        }
    }

    /**
     * Rebuilds the current puzzle: resets the timer and hint, clears the jigsaw area, then sets up
     * whichever type the preference names. It is called from onCreate, from the reload button and
     * from onSettingsClosed after a setting changed.
     */
    private fun loadPuzzle() {
        // Set flags and reset UI elements
        isReloading = true
        resetGameTimer()

        // Clear existing puzzle pieces
        binding.puzzleArea.removeAllViews()

        if (getPuzzleType() == PuzzleType.SLIDE) {
            // Setup the slide puzzle view
            jigsawLayout!!.visibility = View.GONE
            binding.slidePuzzleContainer.visibility = View.VISIBLE

            val gridSize = PrefsHelper.getValue(
                this,
                PrefsHelper.prefsName(),
                PrefsHelper.gridSizeKey(),
                SettingsFragment.defaultGridSize()
            )

            slidePuzzleView.setupPuzzle(
                savedTiles,
                savedBlankLocation,
                timerView,
                puzzleItem,
                gridSize
            )
            // The saved tiles are used for one setup only. Later reloads pass null, with 1 as the
            // blank location.
            savedTiles = null
            savedBlankLocation = 1
            isReloading = false
        } else if (getPuzzleType() == PuzzleType.JIGSAW) {
            // Setup the jigsaw puzzle view
            jigsawLayout!!.visibility = View.VISIBLE
            binding.slidePuzzleContainer.visibility = View.GONE

            setupJigsawPuzzle()
        }
    }

    // Saves the elapsed time from the Chronometer and stops it
    private fun saveElapsedTime(): Long {
        // Stops the clock at its current value and recomputes the base from elapsedTime, so the
        // stopped display shows the final time. That time is also copied into puzzleItem, which
        // openGameOver passes on to GameOver.
        val timeWhenPaused = SystemClock.elapsedRealtime()
        elapsedTime = timeWhenPaused - timerView.base
        timerView.stop()
        timerView.base = SystemClock.elapsedRealtime() - elapsedTime
        timerView.invalidate()

        puzzleItem.elapsedTime = elapsedTime

        return elapsedTime
    }

    private fun pauseTimer() {
        // Unlike saveElapsedTime, this leaves the base alone. resumeTimer later rebuilds the base
        // from elapsedTime.
        timerView.stop()
        val timeWhenPaused = SystemClock.elapsedRealtime()
        elapsedTime = timeWhenPaused - timerView.base
    }


    private fun invalidateSlideView() {
        // Called when the settings panel asks for a refresh, so the slide view redraws at once
        // without a rebuild.
        slidePuzzleView.refresh()
        slidePuzzleView.invalidate()
    }

    private fun saveBestTime(wonGame: Boolean) {
        val key = SoundHelper.bestTimeKey(
            puzzleCategory!!,
            puzzleItem.id,
            getPuzzleType(),
            PrefsHelper.getValue(
                this,
                PrefsHelper.prefsName(),
                PrefsHelper.starsKey(),
                SettingsFragment.defaultStars()
            )
        )
        // A stored 0 means no record, so any time replaces it; otherwise only a shorter time is
        // saved. The key includes category, index, puzzle type and star setting.
        val prevBestTime =
            PrefsHelper.getValue(this, PrefsHelper.unlockPrefsName(), key, 0L) // 0 = no record yet
        // For example, a stored 92000 and a new 80000 save the new time, while a new 95000 leaves
        // 92000 in place.
        if (prevBestTime == 0L || elapsedTime < prevBestTime) {
            PrefsHelper.putValue(this, PrefsHelper.unlockPrefsName(), key, elapsedTime)
        }
    }

    private fun onPuzzleSolved() {
        // Runs only when isPuzzleSolved is true. It freezes the timer, records a best time and
        // plays the star animation that matches the stars setting. The animation's start plays the
        // star sound and its end opens GameOver. For stars settings other than 1 to 4, no
        // animation is set here.
        if (isPuzzleSolved()) {
            saveElapsedTime()
            saveBestTime(false)

            val lottieAnimationView: LottieAnimationView = findViewById(R.id.lottie)
            // Brought to the front so the animation draws above the pieces and the panel.
            lottieAnimationView.bringToFront()

            val currentStarsNumber = PrefsHelper.getValue(
                this,
                PrefsHelper.prefsName(),
                PrefsHelper.starsKey(),
                SettingsFragment.defaultStars()
            )

            // Set animation based on number of stars
            when (currentStarsNumber) {
                1 -> lottieAnimationView.setAnimation("one_star_animation.json")
                2 -> lottieAnimationView.setAnimation("two_stars_animation.json")
                3 -> lottieAnimationView.setAnimation("three_stars_animation.json")
                4 -> lottieAnimationView.setAnimation("four_stars_animation.json")
            }

            // Set listener for Started and Ended
            lottieAnimationView.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    SoundHelper.playSound(soundPool, starSoundId, this@GamePlayActivity)
                }

                override fun onAnimationEnd(animation: Animator) {
                    openGameOver()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })

            lottieAnimationView.playAnimation()
        }
    }


    /** The settings panel or the full picture holds the timer paused. */
    private val timerHeld: Boolean
        get() = settingsButton.isChecked || fullImageDialog?.isShowing == true

    private fun resumeTimer() {
        // For example, with elapsedTime at 30000, the clock restarts showing 0:30 and counts on
        // from there.
        timerView.base = (SystemClock.elapsedRealtime() - elapsedTime)
        timerView.start()
    }

    /**
     * Returns [offsetX, offsetY, width, height] of the drawable as drawn. The size comes from the
     * image matrix's scale factors and the drawable's intrinsic size. The offset assumes the image
     * is centred, so it is positive when the image fits inside the view and negative when it
     * overflows.
     */
    private fun getImageDimensions(imageView: ImageView): IntArray {
        val result = IntArray(4)
        val matrix = imageView.imageMatrix
        val values = FloatArray(9)
        matrix.getValues(values)

        // Get scale factors
        val scaleX = values[Matrix.MSCALE_X]
        val scaleY = values[Matrix.MSCALE_Y]

        // Get the intrinsic dimensions of the drawable
        val drawable = imageView.drawable
        val intrinsicWidth = drawable.intrinsicWidth
        val intrinsicHeight = drawable.intrinsicHeight

        // Calculate scaled dimensions
        val scaledWidth: Int
        val scaledHeight: Int

        if (scaleX > 0 && scaleY > 0) {
            scaledWidth = Math.round(intrinsicWidth * scaleX)
            scaledHeight = Math.round(intrinsicHeight * scaleY)
        } else {
            // Fallback to intrinsic dimensions if scale is invalid
            scaledWidth = Math.round(intrinsicWidth.toFloat())
            scaledHeight = Math.round(intrinsicHeight.toFloat())
            // A scale of zero or less falls back to the intrinsic size and is recorded to
            // Crashlytics.
            FirebaseCrashlytics.getInstance().recordException(Exception("scaleX or scaleY <= 0"))
        }
        result[2] = scaledWidth
        result[3] = scaledHeight


        // Calculate top-left offset (if centered in ImageView)
        var offsetX = 0
        var offsetY = 0
        val imageViewWidth = imageView.width
        val imageViewHeight = imageView.height

        // A view that has not been measured yet (width or height 0) gives offsets of 0. For
        // example, a 900×600 image in an 800×600 view gives offsets -50 and 0.
        if (imageViewWidth != 0 && imageViewHeight != 0) {
            offsetX = (imageViewWidth - scaledWidth) / 2
            offsetY = (imageViewHeight - scaledHeight) / 2
        }
        result[0] = offsetX
        result[1] = offsetY
        return result
    }

    private fun openGameOver() {
        // Passes the item, whose elapsedTime was set by saveElapsedTime, and the stars setting
        // under LevelCompleted, then finishes this screen so it is not left behind GameOver.
        val endGame = Intent(applicationContext, GameOver::class.java)

        endGame.putExtra(PuzzleItem.extraKey(), puzzleItem)

        // Get the number of stars
        val stars = PrefsHelper.getValue(
            this,
            PrefsHelper.prefsName(),
            PrefsHelper.starsKey(),
            SettingsFragment.defaultStars()
        )

        endGame.putExtra("LevelCompleted", stars)
        startActivity(endGame)
        finish()
    }

    private fun hideHelperImage() {
        // Touching a group clears the hint only in the partial state. In the full state the
        // picture stays shown while pieces are dragged.
        if (btnShowImage.tag as Int == partialState) {
            btnShowImage.tag = hiddenState
            helperImage.visibility = View.INVISIBLE
            btnShowImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.outline_visibility_24_0))
        }
    }

    // SettingsListener implementations
    override fun onSettingsClosed() {
        // When the fragment closes itself, this unchecks the button, and the listener then removes
        // the panel and calls back here. needsReload is cleared before loadPuzzle, so the puzzle
        // is rebuilt only once across the two calls.
        settingsButton.isChecked = false

        if (needsReload) {
            needsReload = false
            loadPuzzle()
        }
    }

    override fun setTimerVisibility(visible: Boolean) {
        // Lets the panel show or hide the clock straight away, while resetGameTimer applies the
        // stored preference on the next load.
        timerView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onBackPressed() {
        // With the panel open, back only unchecks the settings button, and its listener closes the
        // panel. Otherwise back stops the music and asks BaseApplication to show an interstitial.
        // If one was shown, leaving waits until the ad is dismissed or fails to show. If not, the
        // default back handling runs and the activity finishes.
        if (settingsOpen) {
            settingsButton.isChecked = false
        } else {
            SoundHelper.stopMusic(this)
            val wasShown = BaseApplication.showInterstitialIfNeeded(this)

            if (wasShown) {
                // Both outcomes clear the shared interstitialAd reference, run the default back
                // handling, and finish the activity.
                BaseApplication.interstitialAd?.fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent()
                            BaseApplication.interstitialAd = null
                            finishAfterAd()
                            this@GamePlayActivity.finish()
                        }

                        override fun onAdFailedToShowFullScreenContent(error: AdError) {
                            super.onAdFailedToShowFullScreenContent(error)
                            BaseApplication.interstitialAd = null
                            finishAfterAd()
                            this@GamePlayActivity.finish()
                        }
                    }
            } else {
                super.onBackPressed()
                finish()
            }
        }
    }

    private fun finishAfterAd() {
        // Wraps the activity's own super.onBackPressed so the ad callbacks can call it.
        super.onBackPressed()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        // On recreation, restores the item, the timer, the saved slide tiles and the panel state
        // from the bundle. On a fresh start, takes the item from the intent. Both paths fall back
        // to BaseApplication.puzzleArrayList at the stored category index. After that it decodes
        // the picture, loads the sounds, binds views and listeners, and calls loadPuzzle.
        super.onCreate(savedInstanceState)
        binding = ActivityGamePlayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Load ad right away
        BaseApplication.loadInterstitial(this)
        // Initialize variables in onCreate
        if (savedInstanceState != null) {

            // Restore the puzzle list from the saved state
            if (savedInstanceState.getParcelableArrayList<PuzzleItem>("PuzzleArrayList") != null) {

                // The shared list is restored into BaseApplication before the item lookup below,
                // which may index it.
                val puzzleArrayList =
                    savedInstanceState.getParcelableArrayList<PuzzleItem>("PuzzleArrayList")
                BaseApplication.puzzleArrayList = puzzleArrayList!!
            }

            // The fallback uses the stored category ordinal as an index into the shared list, with
            // CATEGORY1's ordinal as the default.
            puzzleItem = savedInstanceState.getParcelable(PuzzleItem.extraKey())
                ?: BaseApplication.puzzleArrayList[PrefsHelper.getValue(
                    this,
                    PrefsHelper.prefsName(),
                    PrefsHelper.categoryKey(),
                    PuzzleCategory.CATEGORY1.ordinal
                )]
            // Retrieve array of parcelables and convert to array
            elapsedTime = savedInstanceState.getLong("time")
            val parcelables = savedInstanceState.getParcelableArray(PuzzleTile.arrayKey())
            if (parcelables != null) {
                savedTiles = arrayOfNulls<PuzzleTile>(parcelables.size)
                for (i in parcelables.indices) {
                    // Each element is cast with as?, so an entry that is not a PuzzleTile becomes
                    // null in savedTiles.
                    savedTiles!![i] = parcelables[i] as? PuzzleTile
                }
                // blank_first was written from mBlankLocation. When no tiles were saved, the blank
                // location falls back to 1.
                savedBlankLocation = savedInstanceState.getInt("blank_first")
            } else {
                savedTiles = null
                savedBlankLocation = 1
            }
            settingsOpen = savedInstanceState.getBoolean(STATE_OF_FRAGMENT_KEY)
            // The fragment manager re-adds a fragment that was attached before recreation, so here
            // it is looked up rather than created.
            settingsFragment =
                supportFragmentManager.findFragmentById(R.id.fragment_settings) as SettingsFragment?
        } else {
            puzzleItem = intent.getParcelableExtra(PuzzleItem.extraKey())
                ?: BaseApplication.puzzleArrayList[PrefsHelper.getValue(
                    this,
                    PrefsHelper.prefsName(),
                    PrefsHelper.categoryKey(),
                    PuzzleCategory.CATEGORY1.ordinal
                )]

            savedTiles = null
            savedBlankLocation = 1
        }
        puzzleCategory = puzzleItem.category
        puzzleBitmap =
            BitmapFactory.decodeResource(
                this.resources,
                puzzleItem.image
            )
        // Sound ids come from load calls on this pool. Until a sound finishes loading, SoundPool
        // cannot play it.
        soundPool = SoundPool(2, AudioManager.STREAM_MUSIC, 0)

        slideClickSoundId = soundPool.load(this, R.raw.slide_click, 0)
        jigsawClickSoundId = soundPool.load(this, R.raw.jigsaw_click, 0)
        jigsawRotateSoundId = soundPool.load(this, R.raw.jigsaw_rotate, 0)
        starSoundId = soundPool.load(this, R.raw.star, 0)
        // Initialize UI components
        helperImage = findViewById<ImageView>(R.id.helper_image)
        jigsawLayout = findViewById<ViewGroup>(R.id.main_jigsaw_puzzle_layout)

        timerView = findViewById<Chronometer>(R.id.timer_view)
        btnShowImage = findViewById<ImageButton>(R.id.btn_show_image)
        settingsButton = findViewById(R.id.btn_settings)
        // The checked state is restored before bindListeners runs, so setting it does not start
        // the spin or add a second panel.
        settingsButton.isChecked = settingsOpen
        bindListeners()

        soundEnabled = PrefsHelper.getValue(
            this,
            PrefsHelper.prefsName(),
            PrefsHelper.soundKey(),
            SettingsFragment.defaultSound()
        )

        vibrationEnabled =
            PrefsHelper.getValue(
                this,
                PrefsHelper.prefsName(),
                PrefsHelper.vibrationKey(),
                true
            )

        // The picture is set before loadPuzzle. setupJigsawPuzzle's posted block slices this
        // drawable, and createPuzzlePieces casts it to BitmapDrawable.
        helperImage.setImageBitmap(puzzleBitmap)

        val restoredTime = elapsedTime
        loadPuzzle()
        // loadPuzzle starts the timer from zero; a recreated game goes on from its saved time.
        elapsedTime = restoredTime
    }


    override fun onDestroy() {
        super.onDestroy()
        // Frees the loaded sounds. The pool is not used after this.
        soundPool.release();
    }

    override fun onPause() {
        super.onPause()

        // The elapsed time is not updated after solving, so the saved solve time stays as it was,
        // nor while the settings panel or the full picture holds the timer paused.
        val solved = isPuzzleSolved()
        if (!solved && !timerHeld) {
            val timeWhenPaused = SystemClock.elapsedRealtime()
            elapsedTime = timeWhenPaused - timerView.base
        }

        // The clock is stopped on pause unless the settings panel has already stopped it.
        if (!settingsButton.isChecked) {
            timerView.stop()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The saved values are read back in onCreate, and this override only logs.
        super.onRestoreInstanceState(savedInstanceState)
        Log.d(TAG, "onRestoreInstanceState: Variables are restored")
    }

    /**
     * Resumes the timer from elapsedTime; a solved puzzle is shown but its timer is not restarted,
     * and while the settings panel or the full picture is open the timer stays stopped.
     */
    override fun onResume() {
        super.onResume()

        // Restore timer and puzzle state
        if (!timerHeld) {
            resumeTimer()
        }

        // After resumeTimer, the base is set again from elapsedTime. The clock is then stopped
        // while held, or started only while the puzzle is unsolved, so a solved puzzle keeps
        // showing its final time.
        slidePuzzleView.refresh()
        timerView.base = SystemClock.elapsedRealtime() - elapsedTime
        if (timerHeld) timerView.stop()
        else if (!isPuzzleSolved()) timerView.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.d(TAG, "onSaveInstanceState: ")
        // Writes the keys that onCreate reads: time, the panel flag, the item, the shared puzzle
        // list, the slide tiles and the blank index. The slide tiles and blank index are written
        // in jigsaw mode too.
        outState.putLong("time", elapsedTime)
        outState.putBoolean(STATE_OF_FRAGMENT_KEY, settingsOpen)

        outState.putParcelable(PuzzleItem.extraKey(), puzzleItem)

        outState.putParcelableArrayList("PuzzleArrayList", BaseApplication.puzzleArrayList)
        outState.putParcelableArray(PuzzleTile.arrayKey(), slidePuzzleView.mTiles)
        outState.putInt("blank_first", slidePuzzleView.mBlankLocation)


        super.onSaveInstanceState(outState)
    }

    /**
     * Joins the dropped group to any unplaced, unrotated neighbour whose shared edge lies within
     * snapTolerance pixels on both axes, then locks the group into the picture if every piece sits
     * at its target spot. Only a group with rotation 0 is snapped, so rotated groups can be dragged
     * but never join or lock.
     */
    fun snapGroup(
        activeGroup: PuzzleGroup,
        snapTolerance: Double,
        activeGroupParams: RelativeLayout.LayoutParams
    ) {
        // -----SNAPPY PART-------- //
        if (activeGroup.groupRotation == 0) {
            // Loop through all pieces in active group
            for (activePiece in activeGroup.grouppedPieces) {
                // Left join. It is skipped for column 0 and for a side that is already joined. The
                // left neighbour is the previous index, because pieces are stored row by row.
                if (activePiece.col != 0 && !activePiece.connectedLeft) {


                    // If activePiece is not on the left edge

                    // Get neighbour piece
                    val neighbourIdx = activePiece.idNo - 1
                    if (neighbourIdx >= 0 && neighbourIdx < allPuzzlePieces!!.size) {
                        val neighbourPiece = allPuzzlePieces!![neighbourIdx]

                        // If neighbour is placed, ignore
                        if (!neighbourPiece.placed) {

                            // xDiff compares the active piece's body left edge with the
                            // neighbour's body right edge, both as piece position plus group
                            // position with the knob offsets applied. yDiff compares the two body
                            // tops. For example, edges at 412 and 400 with tops at 300 and 305
                            // give 12 and 5, which join at tolerance 20.
                            val xDiff = abs(
                                (activeGroup.left + activePiece.left + activePiece.offsetXLeft) -
                                        (neighbourPiece.left + (neighbourPiece.parent as ViewGroup).left + neighbourPiece.pieceWidth - neighbourPiece.offsetXRight)
                            )


                            val yDiff = abs(
                                (activeGroup.top + activePiece.top + activePiece.offsetYTop) -
                                        (neighbourPiece.top + (neighbourPiece.parent as ViewGroup).top + neighbourPiece.offsetYTop)
                            )

                            Log.d("STOP_MOVE_CONNECT_LEFT", "xdiff: $xDiff yDiff: $yDiff")


                            // snapTolerance comes from the tolerance setting; both gaps must be
                            // within it, so a piece lined up on one axis but not the other does
                            // not join.
                            if (xDiff <= snapTolerance && yDiff <= snapTolerance) {
                                // only snap if neighbouring piece is non-rotated
                                if ((neighbourPiece.parent as PuzzleGroup).groupRotation == 0) {

                                    Log.d("STOP_MOVE_CREATED", "------------------>")

                                    // Update connected states
                                    activePiece.setConnectedLeft(true)


                                    // Joining marks both facing sides. On left and top joins the
                                    // neighbour's group absorbs the dragged group, while on right
                                    // and bottom joins the dragged group absorbs the neighbour's
                                    // group.
                                    neighbourPiece.setConnectedRight(true)

                                    // Absorb the group
                                    (neighbourPiece.parent as PuzzleGroup).absorb(activeGroup)
                                    SoundHelper.playSound(
                                        soundPool,
                                        jigsawClickSoundId,
                                        this@GamePlayActivity,
                                    )
                                    // break leaves the loop over the active group's pieces, so one
                                    // release makes at most one join.
                                    break
                                }
                            }
                        }
                    }
                }
                // Top join. The neighbour is gridSize indices earlier, so idNo 9 in a grid of 4
                // gives 5. The grid size is read from preferences at each check and must match the
                // size the pieces were cut with.
                if (activePiece.row != 0 && !activePiece.connectedTop) {


                    // Get neighbour piece
                    val neighbourIdx =
                        activePiece.idNo - PrefsHelper.getValue(
                            this,
                            PrefsHelper.prefsName(),
                            PrefsHelper.gridSizeKey(),
                            SettingsFragment.defaultGridSize()
                        )
                    if (neighbourIdx >= 0 && neighbourIdx < allPuzzlePieces!!.size) {
                        val neighbourPiece = allPuzzlePieces!![neighbourIdx]

                        // If neighbour is placed, ignore
                        if (!neighbourPiece.placed) {

                            // xDiff compares the two body left edges. yDiff compares the active
                            // body top with the neighbour's body bottom, which is its top plus
                            // pieceHeight minus offsetYBottom.
                            val xDiff = abs(
                                (activeGroup.left + activePiece.left + activePiece.offsetXLeft)  // x of active piece
                                        - (neighbourPiece.left + (neighbourPiece.parent as ViewGroup).left + neighbourPiece.offsetXLeft) // x of neighbour piece
                            )

                            val yDiff = abs(
                                (activeGroup.top + activePiece.top + activePiece.offsetYTop)
                                        -
                                        (neighbourPiece.top + (neighbourPiece.parent as ViewGroup).top + neighbourPiece.pieceHeight - neighbourPiece.offsetYBottom)
                            )

                            Log.d("STOP_MOVE_CONNECT_TOP", "xdiff: $xDiff yDiff: $yDiff")


                            if (xDiff <= snapTolerance && yDiff <= snapTolerance) {

                                // Get the neighbour group
                                if ((neighbourPiece.parent as PuzzleGroup).groupRotation == 0) {
                                    Log.d("STOP_MOVE_CREATED", "------------------>")

                                    // Update connected states
                                    activePiece.setConnectedTop(true)


                                    neighbourPiece.setConnectedBottom(true)

                                    // Absorb the group
                                    (neighbourPiece.parent as PuzzleGroup).absorb(activeGroup)
                                    SoundHelper.playSound(
                                        soundPool,
                                        jigsawClickSoundId,
                                        this@GamePlayActivity,
                                    )
                                    break
                                }
                            }
                        }
                    }
                }
                // Right join. It is skipped for the last column, gridSize - 1, and the neighbour
                // is idNo + 1.
                if (activePiece.col != PrefsHelper.getValue(
                        this,
                        PrefsHelper.prefsName(),
                        PrefsHelper.gridSizeKey(),
                        SettingsFragment.defaultGridSize()
                    ) - 1
                ) {
                    if (!activePiece.connectedRight) {

                        // Get neighbour piece
                        val neighbourIdx =
                            activePiece.idNo + 1
                        if (neighbourIdx >= 0 && neighbourIdx < allPuzzlePieces!!.size) {
                            val neighbourPiece = allPuzzlePieces!![neighbourIdx]

                            // If neighbour is placed, ignore
                            if (!neighbourPiece.placed) {

                                // xDiff compares the active body's right edge, left plus
                                // pieceWidth minus offsetXRight, with the neighbour's body left
                                // edge. The tops are compared as in the left join.
                                val xDiff = abs(
                                    (activeGroup.left + activePiece.left + activePiece.pieceWidth - activePiece.offsetXRight) -
                                            (neighbourPiece.left + (neighbourPiece.parent as ViewGroup).left + neighbourPiece.offsetXLeft)
                                )


                                val yDiff = abs(
                                    (activeGroup.top + activePiece.top + activePiece.offsetYTop) -
                                            (neighbourPiece.top + (neighbourPiece.parent as ViewGroup).top + neighbourPiece.offsetYTop)
                                )

                                Log.d("STOP_MOVE_CONNECT_RIGHT", "xdiff: $xDiff yDiff: $yDiff")

                                if (xDiff <= snapTolerance && yDiff <= snapTolerance) {


                                    if ((neighbourPiece.parent as PuzzleGroup).groupRotation == 0) {

                                        Log.d("STOP_MOVE_CREATED", "------------------>")

                                        // Update connected states
                                        activePiece.setConnectedRight(true)


                                        neighbourPiece.setConnectedLeft(true)


                                        // Absorb the group
                                        activeGroup.absorb(neighbourPiece.parent as PuzzleGroup)
                                        SoundHelper.playSound(
                                            soundPool,
                                            jigsawClickSoundId,
                                            this@GamePlayActivity,
                                        )
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
                // Bottom join. It is skipped for the last row, and the neighbour is idNo +
                // gridSize, so idNo 5 in a grid of 4 gives 9.
                if (activePiece.row != PrefsHelper.getValue(
                        this,
                        PrefsHelper.prefsName(),
                        PrefsHelper.gridSizeKey(),
                        SettingsFragment.defaultGridSize()
                    ) - 1
                ) {
                    if (!activePiece.connectedBottom) {

                        // Get neighbour piece

                        val neighbourIdx =
                            activePiece.idNo + PrefsHelper.getValue(
                                this,
                                PrefsHelper.prefsName(),
                                PrefsHelper.gridSizeKey(),
                                SettingsFragment.defaultGridSize()
                            )
                        if (neighbourIdx >= 0 && neighbourIdx < allPuzzlePieces!!.size) {
                            val neighbourPiece = allPuzzlePieces!![neighbourIdx]

                            // If neighbour is placed, ignore
                            if (!neighbourPiece.placed) {

                                val xDiff = abs(
                                    (activeGroup.left + activePiece.left + activePiece.offsetXLeft) - // x of active piece
                                            (neighbourPiece.left + (neighbourPiece.parent as ViewGroup).left + neighbourPiece.offsetXLeft) // x of neighbour piece
                                )

                                // yDiff compares the active body's bottom with the neighbour's
                                // body top. xDiff compares the two body left edges.
                                val yDiff = abs(
                                    (activeGroup.top + activePiece.top + activePiece.pieceHeight - activePiece.offsetYBottom)
                                            -
                                            (neighbourPiece.top + (neighbourPiece.parent as ViewGroup).top + neighbourPiece.offsetYTop)
                                )

                                Log.d("STOP_MOVE_CONNECT_BOTT", "xdiff: $xDiff yDiff: $yDiff")


                                if (xDiff <= snapTolerance && yDiff <= snapTolerance) {


                                    if ((neighbourPiece.parent as PuzzleGroup).groupRotation == 0) {
                                        Log.d("STOP_MOVE_CREATED", "------------------>")

                                        // Update connected states
                                        activePiece.setConnectedBottom(true)


                                        neighbourPiece.setConnectedTop(true)


                                        // Absorb the group
                                        activeGroup.absorb(neighbourPiece.parent as PuzzleGroup)
                                        SoundHelper.playSound(
                                            soundPool,
                                            jigsawClickSoundId,
                                            this@GamePlayActivity,
                                        )
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // ---END OF SNAPPY PART------ //


        // Check whether every piece of the group sits at its target position
        var allPiecesCorrect = true
        // A group counts as in place when each piece's target xCoord and yCoord lie within
        // snapTolerance of its drag position, and the group is unrotated. The drag position is
        // taken as the dragged group's margins plus the piece's offset inside the group.
        for (piece in activeGroup.grouppedPieces) {
            if (!(abs((piece.xCoord - (activeGroupParams.leftMargin + piece.left))) <= snapTolerance
                        && abs((piece.yCoord - (activeGroupParams.topMargin + piece.top))) <= snapTolerance)
                || activeGroup.groupRotation != 0
            ) {
                allPiecesCorrect = false
                break
            }
        }


        // Locking also requires activeGroup.isComplete to accept the full piece list. The locked
        // group is then marked immovable.
        if (allPiecesCorrect && activeGroup.isComplete(allPuzzlePieces!!)) {
            activeGroup.canMove = false


            // The pieces are copied out before removeAllViews empties the group, so the loop below
            // still has them.
            val pieces = ArrayList<PuzzlePiece>()
            for (v in activeGroup.grouppedPieces) {
                pieces.add(v)
            }

            activeGroup.removeAllViews()

            for (piece in pieces) {

                val correctXCoordinate = piece.xCoord
                val correctYCoordinate = piece.yCoord

                // Each piece moves from the group into puzzleArea itself at its target margins.
                // placed is set, so isPuzzleSolved counts the piece and the neighbour checks in
                // snapGroup skip it.
                binding.puzzleArea.addView(piece)

                piece.placed = true

                // Set position
                val lp = piece.layoutParams as RelativeLayout.LayoutParams
                lp.leftMargin = correctXCoordinate // set the position to the bitmap position
                lp.topMargin = correctYCoordinate
                piece.layoutParams = lp

                // sendViewToBack re-adds the piece at index 0, the bottom of the drawing order,
                // so locked pieces sit under groups that are still loose.
                sendViewToBack(piece)
            }


            SoundHelper.playSound(
                soundPool,
                jigsawClickSoundId,
                this@GamePlayActivity,

                )
            // Every lock runs the solve check, and the game ends once all pieces are placed.
            onPuzzleSolved()
        }
    }


    override fun onOptionChanged(value: Boolean) {
        // This callback and onSettingChanged, onLevelSelected and onPuzzleTypeChanged only set
        // needsReload. The rebuild waits for onSettingsClosed.
        needsReload = true
    }

    override fun onRefreshRequested(value: Boolean) {
        // A refresh request redraws the slide view at once, without rebuilding the puzzle.
        invalidateSlideView()
    }

    override fun onSettingChanged() {
        needsReload = true

    }

    override fun onLevelSelected(level: Int) {
        needsReload = true
    }

    override fun onHintToggled(value: Boolean) {
    }

    override fun onPuzzleTypeChanged(newPuzzleType: PuzzleType) {

        // loadPuzzle reads the type from preferences again when it runs after the panel closes, so
        // the new type is set up then.
        needsReload = true

    }
}
