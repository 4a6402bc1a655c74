/*
 * Drives the HealthBridge plugin of a launched MainActivity through its JS entry, with Asia/Tokyo
 * (UTC+9, no daylight saving) as the default zone from tokyo() until restoreZone(). Weights
 * written through the bridge and step records inserted straight through HealthConnectClient share
 * ShadowHealthConnectManager's in-memory store for the application. Permissions are granted by
 * setting their flags in the package info.
 */
package com.dalnonor.manifest

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthConnectJobsTest {
  /**
   * Read when JUnit builds the test instance, which is before tokyo() runs.
   */
  private val zone = TimeZone.getDefault()
  /**
   * Lazy, so the activity launches on first use: after tokyo() and after any grant a test makes
   * before calling it.
   */
  private val app by lazy { LaunchedApp() }
  /**
   * 15:00 UTC is local midnight in Tokyo, so this range spans local December.
   */
  private val december = """{"from":"2026-11-30T15:00:00Z","to":"2026-12-31T15:00:00Z"}"""

  @Before
  fun tokyo() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))

  @After
  fun restoreZone() = TimeZone.setDefault(zone)

  /** Plays the user on the Health Connect permission screen, as Android 14 records the answer. */
  private fun grant(vararg permissions: String) {
    val context = RuntimeEnvironment.getApplication()
    val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
    for (p in permissions) {
      // A permission not in the manifest's requested list gives -1, and the next line then throws.
      val i = info.requestedPermissions!!.indexOf(p)
      info.requestedPermissionsFlags!![i] = info.requestedPermissionsFlags!![i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
    }
  }

  @Test
  fun isAvailable() = assertTrue(app.call("isAvailable").getBoolean("available"))

  @Test
  fun writeWeightThenGetWeightsGivesItBackOnItsLocalDate() {
    // 20:00 UTC plus nine hours is 05:00 local on the next day, which is the date getWeights must
    // report.
    assertTrue(app.call("writeWeight", """{"kg":72.5,"date":"2026-12-10T20:00:00Z"}""").getBoolean("ok"))
    val entries = app.call("getWeights", december).getJSONArray("entries")
    assertEquals(1, entries.length())
    assertEquals("2026-12-11", entries.getJSONObject(0).getString("date"))
    assertEquals(72.5, entries.getJSONObject(0).getDouble("kg"), 0.001)
  }

  @Test
  fun writeWeightRefusesNonPositiveKgAndDatesWithoutTime() {
    assertFalse(app.call("writeWeight", """{"kg":0,"date":"2026-12-10T08:00:00Z"}""").getBoolean("ok"))
    assertFalse(app.call("writeWeight", """{"kg":72.5,"date":"2026-12-10"}""").getBoolean("ok"))
    // Neither refused write may leave a record behind.
    assertEquals(0, app.call("getWeights", december).getJSONArray("entries").length())
  }

  @Test
  fun getStepsGivesEachLocalDayTotalAndLeavesOutDaysWithout() {
    fun steps(day: Int, hour: Int, count: Long): StepsRecord {
      // The Tokyo local time becomes an instant with that zone's offset, and each record lasts 30
      // minutes.
      val start = LocalDateTime.of(2026, 12, day, hour, 0).atZone(ZoneId.systemDefault())
      return StepsRecord(start.toInstant(), start.offset, start.plusMinutes(30).toInstant(), start.offset, count, Metadata.manualEntry())
    }
    runBlocking {
      HealthConnectClient.getOrCreate(RuntimeEnvironment.getApplication())
        .insertRecords(listOf(steps(10, 0, 1000), steps(10, 23, 500), steps(12, 9, 2000)))
    }
    // The range starts at local midnight of the 10th, then at 06:00 of it: each day is still counted whole.
    for (from in listOf("2026-12-09T15:00:00Z", "2026-12-09T21:00:00Z")) {
      // The end, 15:00 UTC of the 12th, is local midnight of the 13th, so the 09:00 record on the
      // 12th falls inside.
      val days = app.call("getSteps", """{"from":"$from","to":"2026-12-12T15:00:00Z"}""").getJSONArray("days")
      // The records at 00:00 and 23:00 on the 10th add up to 1500, and the 11th has none, so it is
      // left out.
      assertEquals("""[{"date":"2026-12-10","steps":1500},{"date":"2026-12-12","steps":2000}]""", days.toString())
    }
    // A from value without a time gives an empty list.
    assertEquals(0, app.call("getSteps", """{"from":"2026-12-09","to":"2026-12-12T15:00:00Z"}""").getJSONArray("days").length())
  }

  @Test
  fun requestPermissionsAnswersAtOnceWhenAllAreHeld() {
    grant("android.permission.health.READ_STEPS", "android.permission.health.READ_WEIGHT", "android.permission.health.WRITE_WEIGHT")
    assertTrue(app.call("requestPermissions").getBoolean("granted"))
    // Nothing was started for a result, so no permission screen appeared.
    assertNull(shadowOf(app.activity.get()).nextStartedActivityForResult)
  }

  @Test
  fun afterThePermissionScreenOnlyReadStepsDecides() {
    val screen = shadowOf(app.activity.get())
    // The third time READ_STEPS is already held, but without the weight permissions the screen shows again.
    for (granted in listOf(false, true, true)) {
      // send does not wait, so the screen can be answered before the answer is awaited.
      val id = app.send("requestPermissions")
      val started = app.await { screen.nextStartedActivityForResult }
      if (granted) grant("android.permission.health.READ_STEPS")
      // The result is RESULT_OK in every round, so only the permissions held decide the answer.
      screen.receiveResult(started.intent, Activity.RESULT_OK, Intent())
      assertEquals(granted, app.answer(id).getBoolean("granted"))
    }
  }

  @Test
  fun rationaleScreenOpensFromBothHealthConnectIntents() {
    val context = RuntimeEnvironment.getApplication()
    val intents = listOf(
      Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
      Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS")
    )
    for (intent in intents) {
      // targetActivity is set when the match is an activity-alias.
      val info = context.packageManager.resolveActivity(intent.setPackage(context.packageName), 0)!!.activityInfo
      @Suppress("UNCHECKED_CAST")
      val screen = Class.forName(info.targetActivity ?: info.name) as Class<Activity>
      // The first child of the content view is the screen's root, which is cast to TextView below.
      val view = Robolectric.buildActivity(screen, intent).setup().get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
      assertTrue((view as TextView).text.contains("from Health Connect"))
    }
  }
}
