package com.dalnonor.manifest

import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** MainActivity started as the OS starts it, and the web page's JS entry into its bridge. */
class LaunchedApp {
  init {
    // A new process: no WorkManager or startup initializer left from an earlier test.
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
    ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
    Robolectric.setupContentProvider(InitializationProvider::class.java)
  }

  val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  val bridge = activity.get().bridge
  val webView = shadowOf(bridge.webView)
  private var calls = 0

  /** Sends what the page sends for HealthBridge.[method]([options]); returns its callback id. */
  fun send(method: String, options: String = "{}"): String {
    val id = "cb" + ++calls
    (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
      """{"type":"message","callbackId":"$id","pluginId":"HealthBridge","methodName":"$method","options":$options}"""
    )
    return id
  }

  /** Runs the main looper, as the app runs, until [probe] finds what it waits for. */
  fun <T> await(probe: () -> T?): T {
    repeat(1000) {
      shadowOf(Looper.getMainLooper()).idle()
      probe()?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("timed out")
  }

  /** Waits for the answer for [id] to reach the page, doing [meanwhile] each time; returns its data. */
  fun answer(id: String, meanwhile: () -> Unit = {}): JSONObject {
    val js = await { meanwhile(); webView.lastEvaluatedJavascript?.takeIf { it.contains("\"callbackId\":\"$id\"") } }
    bridge.webView.evaluateJavascript("", null) // so that a later answer for the same id is new
    return JSONObject(js.substringAfter("fromNative(").removeSuffix(")")).getJSONObject("data")
  }

  fun call(method: String, options: String = "{}") = answer(send(method, options))
}
