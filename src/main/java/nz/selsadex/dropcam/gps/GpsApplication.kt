package nz.selsadex.dropcam.gps

import android.app.Application
import androidx.work.Configuration

/** Initialises WorkManager on demand, so the watchdog can be scheduled and run. */
class GpsApplication : Application(), Configuration.Provider {
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()
}
