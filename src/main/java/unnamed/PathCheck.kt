/* Whether a path may be put after a server origin or under the bundled assets. */
package unnamed

object PathCheck {

    /**
     * An absolute path ("/inbox", "/a/b?x=1#top"): it starts with one "/", and has no backslash,
     * no space or control character and no ".." segment.
     */
    @JvmStatic
    fun isValid(path: String?): Boolean {
        if (path == null || !path.startsWith("/") || path.startsWith("//")) return false
        if (path.any { it == '\\' || it <= ' ' || it == '\u007f' }) return false
        return path.substringBefore('?').substringBefore('#').split('/').none { it == ".." }
    }
}
