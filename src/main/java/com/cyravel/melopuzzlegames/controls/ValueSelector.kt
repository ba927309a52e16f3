/*
 * Shows one item from a string list in a `TextSwitcher`, with next and previous buttons that step
 * `selectedIndex`, animate the change and notify the listener. The XML attributes are read in
 * `init` before the views are built, because the switcher's factory styles each `TextView` from
 * those fields. With `wrapAround` set, stepping past either end jumps to the other end; otherwise
 * nothing happens at the ends. Callers must supply items through `setValues` before
 * `setSelectedIndex` is used, and the buttons do nothing until then.
 */
package com.cyravel.melopuzzlegames.controls

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import com.cyravel.BirdPicturePuzzleGamesFree.R
import listeners.ValueChangedListener

/**
 * Selector that steps through a list of string values with next and previous buttons.
 */
class ValueSelector(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    /**
     * `inflate` with a non-null root returns that root, so this refers to the selector itself with
     * the layout attached.
     */
    private lateinit var rootView: View //root view
    private lateinit var textSwitcher: TextSwitcher
    private lateinit var nextButton: View
    private lateinit var previousButton: View
    /**
     * Saved in `initViews` and used to load the slide animations.
     */
    private lateinit var context: Context
    /**
     * Stays null until `setValues` receives a non-null list; a null argument there leaves the
     * current list in place.
     */
    private var values: ArrayList<String>? = null
    private var selectedIndex = 0
    private var valueChangedListener: ValueChangedListener? = null
    private var textSize: Float = 16F
    private var textColor: Int = Color.BLACK
    private var wrapAround: Boolean = false // flag to enable wrap around style

    init {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.ValueSelector, 0, 0
        )
        try {
            // The size is read as whole pixels, with 14 px as the default.
            textSize = typedArray.getDimensionPixelSize(R.styleable.ValueSelector_textSize, 14).toFloat()
            textColor = typedArray.getColor(R.styleable.ValueSelector_textColor, Color.BLACK)
            wrapAround = typedArray.getBoolean(R.styleable.ValueSelector_wrapAround, false)
        } finally {
            // Recycling in `finally` returns the `TypedArray` even if reading an attribute throws.
            typedArray.recycle()
        }
        initViews(context)
    }

    private fun initViews(context: Context) {
        this.context = context
        rootView = inflate(context, R.layout.value_selector, this)
        textSwitcher = rootView.findViewById(R.id.textSwitcher)
        textSwitcher.foregroundGravity = Gravity.CENTER
        // The factory reads `textSize` and `textColor` when it builds each `TextView`, so those
        // fields must already be set.
        textSwitcher.setFactory {
            TextView(context).apply {
                gravity = Gravity.CENTER
                setTextSize(COMPLEX_UNIT_PX, this@ValueSelector.textSize) // textSize holds a pixel size
                isAllCaps = true
                setTextColor(this@ValueSelector.textColor)
                typeface = Typeface.DEFAULT_BOLD
            }
        }
        nextButton = rootView.findViewById(R.id.valueNextButton)
        nextButton.setOnClickListener {
            showNextValue()
        }
        previousButton = rootView.findViewById(R.id.valuePreviousButton)
        previousButton.setOnClickListener {
            showPreviousValue()
        }
        selectedIndex = 0
    }

    private fun showNextValue() {
        // Stepping forward uses the platform slide animations, while stepping back uses the app's
        // own pair.
        val slideIn = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left)
        val slideOut = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right)
        textSwitcher.outAnimation = slideOut
        textSwitcher.inAnimation = slideIn
        // For example, with 3 items and index 1, the index moves to 2; at index 2 it wraps to 0
        // only if `wrapAround` is set, and otherwise nothing changes and the listener is not
        // called.
        if (values != null && selectedIndex < values!!.size - 1) {
            selectedIndex++
            textSwitcher.setText(values!![selectedIndex])
            valueChangedListener?.onValueChanged()
        } else {
            if (values != null && wrapAround) {
                selectedIndex = 0
                textSwitcher.setText(values!![selectedIndex])
                valueChangedListener?.onValueChanged()
            }
        }
    }

    private fun showPreviousValue() {
        val slideOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_left)
        val slideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
        textSwitcher.outAnimation = slideOut
        textSwitcher.inAnimation = slideIn
        if (values != null && selectedIndex > 0) {
            selectedIndex--
            textSwitcher.setText(values!![selectedIndex])
            valueChangedListener?.onValueChanged()
        } else {
            // Wrapping backward from index 0 with 3 items moves to index 2.
            if (values != null && wrapAround) {
                selectedIndex = values!!.size - 1
                textSwitcher.setText(values!![selectedIndex])
                valueChangedListener?.onValueChanged()
            }
        }
    }

    /**
     * `setCurrentText` swaps the text without animation and does not notify the listener. `values`
     * must be set and `index` must lie within it.
     */
    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        textSwitcher.setCurrentText(values!![index])
    }

    /**
     * The list must hold at least one item, because its first element is shown at once.
     * `selectedIndex` is not changed here.
     */
    fun setValues(newValues: ArrayList<String>?) {
        if (newValues != null) {
            values = newValues
            textSwitcher.setCurrentText(values!![0])
        }
    }

    fun setValueChangedListener(listener: ValueChangedListener) {
        valueChangedListener = listener
    }

    fun getSelectedIndex() = selectedIndex

    /**
     * This reads the text currently on screen rather than looking up `values` by index.
     */
    fun getSelectedValue() = (textSwitcher.currentView as TextView).text as String

    fun getValuesList() = values
}
