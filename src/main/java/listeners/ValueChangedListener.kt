package listeners

/** Told when a ValueSelector steps to another value. */
interface ValueChangedListener {
    /**
     * Carries no value; the listener reads the selector's selected index.
     */
    fun onValueChanged()
}
