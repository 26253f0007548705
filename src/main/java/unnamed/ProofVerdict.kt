/*
 * What a health reply showed, in the order ServerStore.finishVerify reads: proven by the key, a
 * wrong proof, a server that needs no key, no proof, no answer.
 */
package unnamed

enum class ProofVerdict { PROVEN, WRONG, NOT_LOCKED, NONE, UNREACHABLE }
