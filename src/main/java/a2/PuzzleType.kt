/*
 * The two game modes, which SettingsFragment stores by enum name.
 */
package a2

enum class PuzzleType {
    SLIDE, JIGSAW
}
