package nz.selsadex.dropcam.gps

import kotlin.math.abs

/**
 * Filters compass headings.
 *
 * Normal compass samples are low-pass filtered so the heading turns smoothly.
 * Large disagreements are treated as potential magnetic spikes: they are
 * ignored unless enough consecutive samples agree with the new direction.
 */
class CompassHeadingFilter(
    private val smoothing: Float = 0.25f,
    private val largeJumpDegrees: Float = 120f,
    private val jumpAgreementDegrees: Float = 25f,
    private val jumpConfirmSamples: Int = 3,
) {
    private var heading: Float? = null
    private var pendingJump: Float? = null
    private var pendingJumpCount = 0

    fun process(rawHeading: Float): Float? {
        // Invalid samples return null and leave all state unchanged.
        if (rawHeading.isNaN() || rawHeading.isInfinite()) return null

        val sample = normaliseHeadingDegrees(rawHeading)
        val current = heading
        if (current == null) {
            heading = sample
            return sample
        }

        val delta = signedHeadingDelta(sample, current)
        if (abs(delta) >= largeJumpDegrees) {
            val pending = pendingJump
            val agreesWithPending = pending != null &&
                abs(signedHeadingDelta(sample, pending)) <= jumpAgreementDegrees
            pendingJump = sample
            pendingJumpCount = if (agreesWithPending) pendingJumpCount + 1 else 1
            // With the defaults, the third agreeing large-jump sample is accepted; earlier ones
            // return null.
            if (pendingJumpCount < jumpConfirmSamples) return null

            heading = sample
            pendingJump = null
            pendingJumpCount = 0
            return sample
        }

        // Any ordinary sample breaks a pending jump run.
        pendingJump = null
        pendingJumpCount = 0
        // With smoothing 0.25 the heading moves a quarter of the delta per sample.
        val next = normaliseHeadingDegrees(current + smoothing * delta)
        heading = next
        return next
    }

    fun reset() {
        heading = null
        pendingJump = null
        pendingJumpCount = 0
    }
}
