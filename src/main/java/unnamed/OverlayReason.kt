/* Why the full-screen overlay is shown, in the order showOfflineOverlay reads the ordinals. */
package unnamed

enum class OverlayReason { OFFLINE, UNREACHABLE, STARTING }
