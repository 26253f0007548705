package unnamed

import android.os.Parcel

/** A credential restore request, written into the parcel sent to the restore service. */
interface RestoreRequest {
    fun writeToParcel(dest: Parcel, flags: Int)
}
