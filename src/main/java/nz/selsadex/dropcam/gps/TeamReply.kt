package nz.selsadex.dropcam.gps

/** A raw HTTP reply from the team endpoint (status code + body). */
data class TeamReply(val status: Int, val body: String = "")
