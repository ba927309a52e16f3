package com.cyravel.melopuzzlegames

import a2.PrefsHelper
import a2.PuzzleItem
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** What the tests share: the app's context and preferences, idling, starting screens, touches. */
val app get() = RuntimeEnvironment.getApplication()

/**
 * Written to the app's main preferences; set it before starting the activity that reads it.
 */
fun setting(key: String, value: Any) = PrefsHelper.putValue(app, PrefsHelper.prefsName(), key, value)

/**
 * With 0, only tasks already due run; a larger value also moves the looper clock on.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Idles the main looper in steps until the condition holds, or fails after 200 steps; each step
 * also waits a little, as Lottie loads its animations on another thread.
 */
fun idleUntil(condition: () -> Boolean) {
    repeat(200) {
        if (condition()) return
        // A real sleep, since the looper clock does not move other threads.
        Thread.sleep(20)
        idle(100)
    }
    throw AssertionError("condition not met")
}

/**
 * setup takes the activity through create, start and resume.
 */
fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get()

fun gameController(puzzle: PuzzleItem = BaseApplication.puzzleArrayList[0]) =
    Robolectric.buildActivity(GamePlayActivity::class.java,
        Intent(app, GamePlayActivity::class.java).putExtra(PuzzleItem.extraKey(), puzzle)).setup()

fun startGame(puzzle: PuzzleItem = BaseApplication.puzzleArrayList[0]): GamePlayActivity = gameController(puzzle).get()

/** The activity started next, if any, taken from the list of started activities. */
fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

fun touch(view: View, action: Int, x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
}

/** Sends a drag event with its local state to the view's drag listener. */
fun drag(view: View, action: Int, x: Float, y: Float, localState: Any) {
    // Reflection reads the listener the view holds. The call goes straight to it, not through the
    // view tree.
    val info = ReflectionHelpers.callInstanceMethod<Any>(view, "getListenerInfo")
    val listener = ReflectionHelpers.getField<View.OnDragListener>(info, "mOnDragListener")
    listener.onDrag(view, DragEvent.obtain(action, x, y, 0f, 0f, 0, localState, null, null, null, null, false))
}
