/*
 * Holds one puzzle's display and result fields and makes them Parcelable, so an item can travel in
 * an Intent under extraKey. writeToParcel and the private Parcel constructor must handle the same
 * fields in the same order. Enums travel as their names and booleans as 1 or 0.
 */
package a2

import android.os.Parcel
import android.os.Parcelable

/** One puzzle of the list: its picture, its category and its best result. */
class PuzzleItem() : Parcelable {
    enum class Orientation { LANDSCAPE, PORTRAIT }

    var id: Int = 0
    var name: String? = null
    var category: PuzzleCategory? = null
    var image: Int = 0
    var time: Long = 0
    var elapsedTime: Long = 0
    var answer: Boolean = false
    var level: Int = 0
    var orientation: Orientation? = null
    var isLocked: Boolean = false

    /**
     * Reads the fields in exactly writeToParcel's order. A null name string gives a null category
     * or orientation, and an unknown name makes valueOf throw.
     */
    private constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
        category = parcel.readString()?.let { PuzzleCategory.valueOf(it) }
        image = parcel.readInt()
        time = parcel.readLong()
        elapsedTime = parcel.readLong()
        answer = parcel.readInt() == 1
        level = parcel.readInt()
        orientation = parcel.readString()?.let { Orientation.valueOf(it) }
        isLocked = parcel.readInt() == 1
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(category?.name)
        parcel.writeInt(image)
        parcel.writeLong(time)
        parcel.writeLong(elapsedTime)
        parcel.writeInt(if (answer) 1 else 0)
        parcel.writeInt(level)
        parcel.writeString(orientation?.name)
        parcel.writeInt(if (isLocked) 1 else 0)
    }

    override fun describeContents() = 0

    /**
     * The companion is named CREATOR, as the Parcelable contract requires.
     */
    companion object CREATOR : Parcelable.Creator<PuzzleItem> {
        fun extraKey() = "puzzle_item"

        override fun createFromParcel(parcel: Parcel) = PuzzleItem(parcel)

        override fun newArray(size: Int) = arrayOfNulls<PuzzleItem>(size)
    }
}
