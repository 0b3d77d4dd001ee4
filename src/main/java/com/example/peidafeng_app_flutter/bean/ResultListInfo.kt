/*
 * Holds a key/value pair of nullable strings that can be written to a Parcel and rebuilt from it,
 * with the CREATOR doing the rebuilding.
 */
package com.example.peidafeng_app_flutter.bean

import android.os.Parcel
import android.os.Parcelable

class ResultListInfo() : Parcelable {
    var key: String? = null
    var value: String? = null

    companion object {
        // Static, as the framework looks it up when it recreates an instance from a parcel.
        @JvmField
        val CREATOR: Parcelable.Creator<ResultListInfo> =
            object : Parcelable.Creator<ResultListInfo> {
                override fun createFromParcel(parcel: Parcel): ResultListInfo {
                    return ResultListInfo(parcel)
                }

                override fun newArray(size: Int): Array<ResultListInfo?> {
                    return arrayOfNulls(size)
                }
            }
    }

    /**
     * Reads key and then value, the same order writeToParcel writes them; changing one order
     * without the other swaps the fields.
     */
    protected constructor(parcel: Parcel) : this() {
        key = parcel.readString()
        value = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(value)
    }

    override fun describeContents(): Int {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0
    }
}
