/*
 * What a health reply showed, as ServerStore.finishVerify reads it: proven by the key, a
 * wrong proof, a server that needs no key, no proof, no answer.
 */
package unnamed

enum class ProofVerdict { PROVEN, WRONG, NOT_LOCKED, NONE, UNREACHABLE }
