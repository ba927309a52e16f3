/*
 * Wraps SharedPreferences so callers pass only a file name, a key and a value or default. The two
 * file names and the fixed keys are functions that return constant strings. getValue picks the
 * typed getter from the default's runtime type and putValue picks the typed putter from the
 * value's. containsValue tells whether a key is stored at all. Each call opens the named file in
 * private mode.
 */
package a2

import android.content.Context

/** Reads and writes single values in the app's shared preferences files. */
object PrefsHelper {
    fun prefsName() = "puzzle_prefs"
    fun unlockPrefsName() = "puzzle_stats"

    fun gdprKey() = "gdpr"
    fun sessionKey() = "session"
    fun categoryKey() = "category"
    fun puzzleKey() = "position"
    fun promptKey() = "prompt_shown"
    fun unlockKeyPrefix() = "unlocked"
    fun puzzleTypeKey() = "puzzle_type"
    fun gridSizeKey() = "grid_size"
    fun starsKey() = "stars"
    fun rotationKey() = "rotation"
    fun timerVisibleKey() = "timer_visible"
    fun soundKey() = "sound"
    fun vibrationKey() = "vibration"

    /** The stored value has the type of the default, which is returned when the key is missing. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(context: Context, fileName: String, key: String, defaultValue: T): T {
        val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        // A null default falls to the String branch. If the stored value's type differs from the
        // default's, the typed getter throws ClassCastException.
        return when (defaultValue) {
            is Boolean -> prefs.getBoolean(key, defaultValue)
            is Int -> prefs.getInt(key, defaultValue)
            is Long -> prefs.getLong(key, defaultValue)
            is Float -> prefs.getFloat(key, defaultValue)
            else -> prefs.getString(key, defaultValue as String?)
        } as T
    }

    fun putValue(context: Context, fileName: String, key: String, value: Any) {
        val editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
        // Any other type, such as an enum, is stored as its toString(), so it must be read back
        // with a String default.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply writes to disk in the background, but getValue sees the new value at once.
        editor.apply()
    }

    fun containsValue(context: Context, fileName: String, key: String): Boolean =
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).contains(key)
}
