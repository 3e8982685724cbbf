package nz.selsadex.dropcam.gps

/** The team-join link and its short code, pure so the contract is testable. */
object TeamJoinLink {
    private const val HOST = "teams.example"
    private const val PATH = "/join.html"
    private const val CODE_LENGTH = 6

    /**
     * Scheme and host ignore case; the path must match exactly. A null argument gives false.
     */
    fun isJoinLink(scheme: String?, host: String?, path: String?): Boolean =
        scheme.equals("https", ignoreCase = true) &&
        host.equals(HOST, ignoreCase = true) && path == PATH

    /** Extract + sanitize the `team` short code: uppercase, keep only A–Z/0–9, require the
     *  full 6 chars. Any deviation yields "". */
    fun codeFrom(teamParam: String?): String {
        // Filtering happens after uppercasing, so "ab-12 cd" becomes "AB12CD" and is accepted.
        val cleaned = (teamParam ?: "")
            .uppercase()
            .filter { it in 'A'..'Z' || it in '0'..'9' }
        return if (cleaned.length == CODE_LENGTH) cleaned else ""
    }
}
