package unnamed

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/** Turns a failure message into a Status. */
object StatusCodes {
    @JvmStatic
    fun fromMessage(message: String): Status = Status(CommonStatusCodes.ERROR, message)
}
