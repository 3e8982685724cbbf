package nz.selsadex.dropcam.gps

/**
 * The pending-share state the [TeamUploader] batches for: where fixes are
 * POSTed and which member token to use.
 */
data class TeamShareSession(
    val postUrl: String,
    val memberId: String,
    val memberToken: String,
    val surveyName: String,
)
