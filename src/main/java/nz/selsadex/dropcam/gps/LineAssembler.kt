package nz.selsadex.dropcam.gps

import java.io.ByteArrayOutputStream

/**
 * [LineAssembler] reconstructs complete newline-delimited lines from streaming byte chunks.
 *
 * Bytes are buffered until a newline is encountered, then the complete line is returned.
 *
 * Resilient to:
 * - Chunk boundaries splitting lines across multiple calls
 * - Oversized lines from malformed input (discards and resets)
 */
class LineAssembler(private val maxBytes: Int = 8192) {
  private val buf = ByteArrayOutputStream()
  private var discarding = false

  /**
   * Append bytes to the buffer and extract all complete lines.
   * Returns a list of lines found, in order.
   */
  fun push(chunk: ByteArray): List<String> {
    val out = ArrayList<String>()
    for (b in chunk) {
      if (b.toInt() == 0x0A) {
        // Newline encountered.
        if (!discarding && buf.size() > 0) {
          // Complete line ready; return it with trailing whitespace stripped.
          out.add(buf.toString(Charsets.UTF_8.name()).trimEnd())
        }
        // Reset for the next line.
        buf.reset()
        discarding = false
      } else {
        // Accumulate all other bytes (including \r, \0, etc.) until newline.
        if (!discarding) {
          buf.write(b.toInt())
          // Overflow protection: if line exceeds max, enter discard mode.
          if (buf.size() > maxBytes) {
            buf.reset()
            discarding = true
          }
        }
      }
    }
    return out
  }

  /** Reset the assembler to its initial state (clear buffer and discard flag). */
  fun reset() {
    buf.reset()
    discarding = false
  }
}
