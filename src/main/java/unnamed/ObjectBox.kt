/* Holds one object for its owner; for a File, reads its lines (kotlin.io.readLines). */
package unnamed

import java.io.File

class ObjectBox(@JvmField val target: Any?) {
    /** The lines of the target file, or an empty list when it does not exist. */
    fun readLines(): List<String> {
        val file = target as File
        return if (file.exists()) file.readLines() else emptyList()
    }
}
