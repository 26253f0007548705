/*
 * The outcome of proving a server: whether it is trusted, the verdict, and the proven claim.
 * The no-argument form is for a URL without origin: not allowed, verdict NONE.
 */
package unnamed

class ProofResult(
    @JvmField val allowed: Boolean = false,
    @JvmField val verdict: ProofVerdict = ProofVerdict.NONE,
    @JvmField val claim: String? = null,
)
