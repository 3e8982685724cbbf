package nz.selsadex.dropcam.gps

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * [GpsServiceWatchdogWorker] provides periodic background monitoring to ensure
 * [GpsWebSocketService] stays alive.
 *
 * This worker checks every 15 minutes whether the GPS relay service is running,
 * and restarts it if needed.
 *
 * Scheduled via [GpsServiceWatchdogWorker.schedule] and cancelled via
 * [GpsServiceWatchdogWorker.cancel].
 */
class GpsServiceWatchdogWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
  companion object {
    private const val TAG = "GpsWatchdogWorker"
    private const val WORK_NAME = "gps-service-watchdog"

    /** Schedule periodic watchdog checks every 15 minutes. */
    fun schedule(context: Context) {
      val request = PeriodicWorkRequest.Builder(GpsServiceWatchdogWorker::class.java, 15, TimeUnit.MINUTES)
        .setConstraints(Constraints.Builder().build())
        .build()

      WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Cancel all scheduled watchdog checks. */
    fun cancel(context: Context) {
      WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
  }

  override fun doWork(): Result {
    val ctx = applicationContext

    // Safety gate: do not restart GPS service if outside a recent user-initiated
    // survey window.
    if (!SessionFlag.isWithinSurveyWindow(ctx)) {
      Log.d(TAG, "Watchdog skipping — outside survey window (no recent user launch)")
      cancel(ctx)
      return Result.success()
    }

    // Check if location permission is granted before attempting service restart.
    if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // Permission granted; check if service is running and restart if needed.
      if (!isServiceRunning(ctx, GpsWebSocketService::class.java)) {
        Log.w(TAG, "GPS service is not running — restarting")
        try {
          ContextCompat.startForegroundService(ctx, Intent(ctx, GpsWebSocketService::class.java))
        } catch (e: Exception) {
          Log.e(TAG, "Watchdog failed to restart service", e)
          // Continue to success; next periodic retry can try again.
        }
      }
    } else {
      Log.w(TAG, "Watchdog skipping — no location permission")
    }

    return Result.success()
  }

  /** Check if a specific service class is currently running. */
  private fun isServiceRunning(ctx: Context, cls: Class<*>): Boolean = (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE)?.any { it.service.className == cls.name } ?: false
}
