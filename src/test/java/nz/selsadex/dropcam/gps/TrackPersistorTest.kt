/*
 * Tests TrackPersistor and TrackPoint. A point appended and flushed by shutdown is replayed from
 * its log by a new persistor, and a deleted GPX is rebuilt from that log. A point with no optional
 * fields round-trips through its JSON line. isTrustedLightTouchHost is checked against host names.
 */
package nz.selsadex.dropcam.gps

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackPersistorTest {
  /**
   * Every optional field is set, so the GPX can be checked for elevation, accuracy and satellites.
   */
  private val point = TrackPoint(System.currentTimeMillis() - 1000, -41.2865, 174.7762, 4.5f, 12.25, 1.5f, 270.0f, 9)

  @Test
  fun appendedPointIsReplayedFromItsLogAndRebuiltIntoGpx() {
    val ctx = RuntimeEnvironment.getApplication()
    TrackPersistor(ctx).apply {
      append(point)
      // Shutdown writes the point to disk before the next persistor reads it.
      shutdown()
    }
    // A new session reads the earlier session's log from disk, not from its own buffer.
    val next = TrackPersistor(ctx)
    assertEquals(listOf(point), next.pointsSince(0, 10))

    // A .gpx file in the session directory is deleted, leaving its log without GPX;
    // rebuildOrphanedGpx and flush write it again.
    val earlier = next.sessionFiles().first.parentFile!!.listFiles()!!.first { it.name.endsWith(".gpx") }
    earlier.delete()
    next.rebuildOrphanedGpx()
    next.flush()
    val gpx = earlier.readText()
    assertTrue(gpx, gpx.contains("<trkpt lat=\"-41.2865\" lon=\"174.7762\"><ele>12.25</ele>"))
    assertTrue(gpx, gpx.contains("<dgps:accuracy_m>4.5</dgps:accuracy_m><dgps:sats_in_fix>9</dgps:sats_in_fix>"))
    next.shutdown()
  }

  @Test
  fun lineWithoutOptionalFieldsRoundTrips() {
    // Every nullable field is null, so the line must parse without them.
    val bare = point.copy(accuracy = null, alt = null, speedMps = null, bearingDeg = null, satsUsed = null)
    assertEquals(bare, TrackPoint.fromJsonLine(bare.toJsonLine()))
  }

  @Test
  fun onlyControlExampleAndItsSubdomainsAreTrusted() {
    // The exact host and its dotted subdomains are accepted; a lookalike prefix, an appended
    // suffix and null are not.
    assertTrue(isTrustedLightTouchHost("control.example"))
    assertTrue(isTrustedLightTouchHost("pendant.control.example"))
    assertFalse(isTrustedLightTouchHost("xcontrol.example"))
    assertFalse(isTrustedLightTouchHost("control.example.evil.example"))
    assertFalse(isTrustedLightTouchHost(null))
  }
}
