/*
 * Checks how getStepSensor handles ACTIVITY_RECOGNITION, the live steps event sent to the page,
 * the periodic WorkManager job and StepTracker's daily count stored in the fl_step_sensor
 * preferences. The counter is a shadow sensor that exists only after addSensor, and walk() feeds
 * it raw totals since boot. StepTracker counts the rise over its stored base.
 */
package com.dalnonor.manifest

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.work.WorkManager
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StepCounterJobsTest {
  private val context = RuntimeEnvironment.getApplication()
  private val sensors = context.getSystemService(SensorManager::class.java)
  private val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
  private val prefs = context.getSharedPreferences("fl_step_sensor", Context.MODE_PRIVATE)

  /** The phone's step counter reports [raw] steps since boot to whoever listens. */
  private fun walk(raw: Float) = shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(raw)).build())

  /** The user answers the app's ACTIVITY_RECOGNITION request. */
  private fun answerPermission(app: LaunchedApp, grant: Boolean) {
    val request = app.await { shadowOf(app.activity.get()).lastRequestedPermission }
    // Granting in the shadow first keeps checkSelfPermission in line with the result given to the
    // activity.
    if (grant) shadowOf(context).grantPermissions(ACTIVITY_RECOGNITION)
    app.activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(if (grant) PERMISSION_GRANTED else PERMISSION_DENIED))
  }

  @Test
  fun getStepSensorAsksThenReadsTodayAndSchedulesTheWorker() {
    shadowOf(sensors).addSensor(counter)
    // Sets 1000 as the base, so the later raw reading of 1234 counts as 234.
    StepTracker.updateToday(context, 1000)
    val app = LaunchedApp()
    val id = app.send("getStepSensor")
    answerPermission(app, grant = true)
    // The reading is sent again on each looper pass until the answer arrives.
    val answer = app.answer(id) { walk(1234f) }
    assertTrue(answer.getBoolean("available"))
    assertEquals(234, answer.getLong("today"))
    val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("fl_step_counter").get().single()
    assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)
  }

  @Test
  fun getStepSensorIsUnavailableWhenDeniedOrWithoutACounter() {
    val app = LaunchedApp()
    val id = app.send("getStepSensor")
    answerPermission(app, grant = false)
    assertEquals("""{"available":false,"today":0}""", app.answer(id).toString())
    // No counter was added in this test, so even with the grant the answer is unavailable.
    shadowOf(context).grantPermissions(ACTIVITY_RECOGNITION)
    assertFalse(app.call("getStepSensor").getBoolean("available"))
  }

  @Test
  fun stepsEventReachesJsWhileInTheForegroundOnly() {
    shadowOf(context).grantPermissions(ACTIVITY_RECOGNITION)
    shadowOf(sensors).addSensor(counter)
    val app = LaunchedApp()
    val id = app.send("addListener", """{"eventName":"steps"}""")
    walk(500f)
    walk(800f)
    // The first reading, 500, becomes the base, so 800 gives 300.
    assertEquals(300, app.answer(id).getLong("today"))
    app.activity.pause()
    walk(900f)
    // This runs one looper pass. answer() blanked the last script, so a steps event sent after the
    // pause would show up here.
    app.await { true }
    assertFalse(app.webView.lastEvaluatedJavascript.contains("\"$id\""))
  }

  @Test
  fun workerTakesAReadingAsWorkManagerRunsIt() {
    shadowOf(sensors).addSensor(counter)
    StepTracker.updateToday(context, 1000)
    // Without ACTIVITY_RECOGNITION the app has no live listener: only the worker reads the counter.
    val app = LaunchedApp() // its resume schedules the worker, and WorkManager runs it at once
    // 1600 against the base of 1000 gives 600, and each pass walks again until the stored count is
    // 600.
    app.await { walk(1600f); StepTracker.storedToday(context).takeIf { it == 600L } }
  }

  @Test
  fun updateTodayCountsFromTheFirstReadingAndCarriesAcrossAReboot() {
    // The first reading only sets the base.
    assertEquals(0, StepTracker.updateToday(context, 1000))
    assertEquals(3000, StepTracker.updateToday(context, 4000))
    // 200 is below the last raw reading of 4000, so it is read as a reboot: the 3000 already
    // counted carries over and 200 is added.
    assertEquals(3200, StepTracker.updateToday(context, 200))
  }

  @Test
  fun aNewDayCreditsStepsSinceTheLastReadingWithinSixHoursOnly() {
    val yesterday = LocalDate.now().minusDays(1).toString()
    // The third reading comes after a reboot: the 300 steps since it belong to the new day.
    for ((hoursAgo, raw, today) in listOf(Triple(2L, 4500L, 500L), Triple(7L, 4500L, 0L), Triple(2L, 300L, 300L))) {
      prefs.edit().putString("day", yesterday).putLong("base", 1000).putLong("carry", 0).putLong("today", 3000)
        .putLong("lastRaw", 4000).putLong("lastMs", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo)).commit()
      // The stored day is yesterday, so today's stored count reads 0 before the new reading.
      assertEquals(0, StepTracker.storedToday(context))
      // With the last reading two hours ago, 4500 credits the 500 past the last 4000. After seven
      // hours, nothing is credited. A raw 300, below 4000, counts as after a reboot, so all 300
      // are credited.
      assertEquals(today, StepTracker.updateToday(context, raw))
      assertEquals(today, StepTracker.storedToday(context))
    }
  }
}
