package a2

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.net.Uri
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Sounds, session counts, the rate prompt and the small formatting rules that the screens share. */
object SoundHelper {
    interface AdFinishedListener {
        fun onAdFinished()
    }

    private var playingPool: SoundPool? = null

    fun registerLifecycle(application: Application) {
        // The application must implement the callbacks. Unregistering first keeps repeated calls
        // from registering it twice.
        val callbacks = application as Application.ActivityLifecycleCallbacks
        application.unregisterActivityLifecycleCallbacks(callbacks)
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    /** Plays a loaded sound once, only while sound is on in the settings. */
    fun playSound(soundPool: SoundPool, soundId: Int, context: Context) {
        val soundOn = PrefsHelper.getValue(context, PrefsHelper.prefsName(), PrefsHelper.soundKey(),
            SettingsFragment.defaultSound())
        if (soundOn) {
            // Full volume on both sides, priority 1, no loop, normal rate.
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
            // Only the last pool that played is remembered, so stopMusic pauses that pool alone.
            playingPool = soundPool
        }
    }

    /** Stops the sounds that are still playing. */
    fun stopMusic(context: Context) {
        // autoPause pauses every active stream of that pool.
        playingPool?.autoPause()
        playingPool = null
    }

    /** The returns to the puzzle list in this session; the splash resets it to 0. */
    fun getBackToMainCount(context: Context): Int =
        PrefsHelper.getValue(context, PrefsHelper.prefsName(), PrefsHelper.sessionKey(), 0)

    fun countBackPress(context: Context) {
        // A missing count reads as 0, so the first return stores 1.
        PrefsHelper.putValue(context, PrefsHelper.prefsName(), PrefsHelper.sessionKey(),
            getBackToMainCount(context) + 1)
    }

    /** Asks once for a rating in the store. */
    fun showPrompt(activity: Activity) {
        // The prompt is marked shown before the dialog appears, so dismissing it still counts.
        PrefsHelper.putValue(activity, PrefsHelper.prefsName(), PrefsHelper.promptKey(), true)
        MaterialAlertDialogBuilder(activity)
            .setMessage(R.string.rate_prompt)
            .setPositiveButton(R.string.rate) { _, _ ->
                runCatching {
                    // Without an app for market links startActivity throws. runCatching drops
                    // that, and the tap does nothing.
                    activity.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.packageName)))
                }
            }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    /**
     * "snowy owl" becomes "Snowy Owl", and null becomes an empty string.
     */
    fun formatTitle(name: String?): String =
        name.orEmpty().split(" ").joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }

    /** The stat key that loadPuzzleStats reads: category_index_type_level. */
    fun bestTimeKey(category: PuzzleCategory, index: Int, type: PuzzleType, level: Int) =
        "${category}_${index}_${type}_$level"

    /** The snap distance in pixels for a tolerance setting. */
    fun toleranceFor(setting: Int) = setting * 10
}
