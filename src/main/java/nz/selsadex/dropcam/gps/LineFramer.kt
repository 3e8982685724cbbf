package nz.selsadex.dropcam.gps

/**
 * Split [line], with trailing whitespace trimmed and a newline appended, into chunks of at
 * most [size] bytes.
 */
fun chunks(line: String, size: Int): List<ByteArray> {
  require(size > 0)
  val bytes = (line.trimEnd() + "\n").toByteArray(Charsets.UTF_8)
  return (bytes.indices step size).map { start -> bytes.copyOfRange(start, minOf(start + size, bytes.size)) }
}
