/*
 * Launches MainActivity and checks the WebView setup that follows from the device: the
 * HealthBridge plugin, the loaded URL, text zoom and screen density.
 */
package com.dalnonor.manifest

import android.util.DisplayMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchRegistersHealthBridgeAndLoadsTheApp() {
    val app = LaunchedApp()
    assertNotNull(app.bridge.getPlugin("HealthBridge"))
    assertEquals("https://localhost", app.webView.lastLoadedUrl)
    val settings = app.bridge.webView.settings
    assertTrue(settings.useWideViewPort && settings.loadWithOverviewMode)
  }

  @Test
  fun textZoomFollowsFontScaleUpTo100() {
    RuntimeEnvironment.setFontScale(1.3f)
    // A font scale of 1.3 would give 130, which is capped at 100, while 0.85 gives 85.
    assertEquals(100, LaunchedApp().bridge.webView.settings.textZoom)
    RuntimeEnvironment.setFontScale(0.85f)
    assertEquals(85, LaunchedApp().bridge.webView.settings.textZoom)
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  fun densityAboveTheStableOneIsLowered() {
    val activity = LaunchedApp().activity.get()
    assertTrue(DisplayMetrics.DENSITY_DEVICE_STABLE < 480)
    // xxhdpi is 480 dpi, which is above the stable density, so the activity's configuration must
    // come down to the stable value.
    assertEquals(DisplayMetrics.DENSITY_DEVICE_STABLE, activity.resources.configuration.densityDpi)
  }
}
