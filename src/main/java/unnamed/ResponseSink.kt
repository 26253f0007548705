package unnamed

import com.google.android.gms.common.api.Status

/** Takes a call's response, or its failure status. */
interface ResponseSink {
    fun deliver(response: ClientResponse)
    fun fail(status: Status)
}
