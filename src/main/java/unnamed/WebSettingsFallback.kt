/*
 * Settings of a wrapped WebSettings on API 30 that the provider cannot convert: there is no
 * support-library side to darken, so pages keep their own colours.
 */
package unnamed

class WebSettingsFallback(target: Any?, kind: Int) : CompatAdapter(target, kind) {
    override fun applyDarkening() {
        if (kind != 11) throw UnmatchedBranchException()
    }
}
