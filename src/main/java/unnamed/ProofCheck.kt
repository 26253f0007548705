/*
 * What ProofVerifier found in a health reply: whether proof headers came, whether they match the
 * key, and the claim (the server's run id) they prove.
 */
package unnamed

class ProofCheck(@JvmField val present: Boolean, @JvmField val valid: Boolean, @JvmField val claim: String?)
