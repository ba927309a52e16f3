package puzzle

import android.os.Parcel
import android.os.Parcelable

/** A slide puzzle tile: number is the grid place that it has in the solved picture. */
class PuzzleTile(val number: Int) : Parcelable {
    /**
     * Only number is written, so createFromParcel reads back exactly one int.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(number)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PuzzleTile> {
        fun arrayKey() = "puzzle_tiles"

        override fun createFromParcel(parcel: Parcel) = PuzzleTile(parcel.readInt())

        override fun newArray(size: Int) = arrayOfNulls<PuzzleTile>(size)
    }
}
