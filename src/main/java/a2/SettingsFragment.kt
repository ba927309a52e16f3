/*
 * Builds the settings panel from one layout, binding three value selectors and four check boxes to
 * keys in prefsName. Each control starts at its stored value, or at a default from the companion.
 * Every change is written to preferences at once and then reported to the hosting activity, which
 * must implement SettingsListener. Selectors work with indices, so a stored value becomes an index
 * by subtracting the first value of its range and turns back into a value by adding it.
 */
package a2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import com.cyravel.BirdPicturePuzzleGamesFree.R
import com.cyravel.melopuzzlegames.controls.ValueSelector
import listeners.ValueChangedListener

/**
 * The game's settings panel. Each change is stored at once and told to the activity, which
 * reloads the puzzle when the panel closes.
 */
class SettingsFragment : Fragment() {
    interface SettingsListener {
        fun onSettingsClosed()
        fun setTimerVisibility(visible: Boolean)
        fun onOptionChanged(value: Boolean)
        fun onRefreshRequested(value: Boolean)
        fun onSettingChanged()
        fun onLevelSelected(level: Int)
        fun onHintToggled(value: Boolean)
        fun onPuzzleTypeChanged(newPuzzleType: PuzzleType)
    }

    private lateinit var listener: SettingsListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the host does not implement SettingsListener. It runs
        // before onCreateView, so listener is set before any control is bound.
        listener = context as SettingsListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        val types = PuzzleType.values()
        // An unknown stored name makes valueOf throw IllegalArgumentException.
        val type = PuzzleType.valueOf(stored(PrefsHelper.puzzleTypeKey(), defaultPuzzleType().toString()))
        bindSelector(view, R.id.typeSelector, types.map { it.name }, type.ordinal) {
            store(PrefsHelper.puzzleTypeKey(), types[it].toString())
            listener.onPuzzleTypeChanged(types[it])
        }
        // Index is the stored size minus 2. For example, a stored 4 gives index 2, shown as "4 x
        // 4", and picking index 2 stores 2 + 2 = 4.
        bindSelector(view, R.id.gridSizeSelector, gridSizes.map { "$it x $it" },
            stored(PrefsHelper.gridSizeKey(), defaultGridSize()) - gridSizes.first) {
            store(PrefsHelper.gridSizeKey(), gridSizes.first + it)
            listener.onSettingChanged()
        }
        // Levels 1..4 map to indices 0..3, so a stored 3 selects index 2.
        bindSelector(view, R.id.starsSelector, (minLevel..maxLevel).map { it.toString() },
            stored(PrefsHelper.starsKey(), defaultStars()) - minLevel) {
            store(PrefsHelper.starsKey(), minLevel + it)
            listener.onLevelSelected(minLevel + it)
        }
        bindSwitch(view, R.id.rotationSwitch, PrefsHelper.rotationKey(), defaultRotation()) {
            listener.onOptionChanged(it)
        }
        bindSwitch(view, R.id.timerSwitch, PrefsHelper.timerVisibleKey(), true) { listener.setTimerVisibility(it) }
        bindSwitch(view, R.id.soundSwitch, PrefsHelper.soundKey(), defaultSound()) { listener.onHintToggled(it) }
        bindSwitch(view, R.id.vibrationSwitch, PrefsHelper.vibrationKey(), true) { listener.onHintToggled(it) }
        return view
    }

    private fun <T> stored(key: String, defaultValue: T): T =
        PrefsHelper.getValue(requireContext(), PrefsHelper.prefsName(), key, defaultValue)

    private fun store(key: String, value: Any) =
        PrefsHelper.putValue(requireContext(), PrefsHelper.prefsName(), key, value)

    private fun bindSelector(view: View, id: Int, values: List<String>, selected: Int, onChanged: (Int) -> Unit) {
        val selector = view.findViewById<ValueSelector>(id)
        selector.setValues(ArrayList(values))
        // coerceIn puts an out-of-range stored value on the nearest end. For example, a stored
        // grid size of 9 gives index 7, which becomes the last index, 4.
        selector.setSelectedIndex(selected.coerceIn(values.indices))
        selector.setValueChangedListener(object : ValueChangedListener {
            // The index is read from the selector when the callback fires, so onChanged gets the
            // new selection.
            override fun onValueChanged() = onChanged(selector.getSelectedIndex())
        })
    }

    private fun bindSwitch(view: View, id: Int, key: String, defaultValue: Boolean, onChanged: (Boolean) -> Unit) {
        val box = view.findViewById<CheckBox>(id)
        // The box is checked before the listener is attached, so restoring the stored state
        // neither writes it again nor calls the activity.
        box.isChecked = stored(key, defaultValue)
        box.setOnCheckedChangeListener { _, checked ->
            store(key, checked)
            onChanged(checked)
        }
    }

    companion object {
        const val minLevel = 1
        const val maxLevel = 4
        /**
         * Grid sizes 2 through 6. The first, 2, is the offset between a stored size and its
         * selector index.
         */
        private val gridSizes = 2..6

        fun defaultPuzzleType() = PuzzleType.SLIDE
        fun defaultGridSize() = 3
        fun defaultRotation() = false
        fun defaultStars() = minLevel
        fun defaultSound() = true

        /** The snap tolerance level, which SoundHelper.toleranceFor turns into pixels. */
        fun toleranceSetting() = 3
    }
}
