/*
 * A verdict on a health reply with its claim, before finishVerify decides on trust.
 */
package unnamed

class ProofDecision(@JvmField val verdict: ProofVerdict, @JvmField val claim: String? = null)
