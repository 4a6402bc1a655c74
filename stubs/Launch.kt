// The start: does the OS's part of launching FastLane, with Robolectric as the OS. It starts the
// startup provider, launches MainActivity (create, start, resume), prints what the WebView loaded
// and which plugins the bridge holds, then pauses it.
// Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import com.dalnonor.manifest.LaunchedApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun start() {
    val app = LaunchedApp()
    println("WebView loaded: " + app.webView.lastLoadedUrl)
    println("Plugins: " + ReflectionHelpers.getField<Map<String, Any>>(app.bridge, "plugins").keys)
    app.activity.pause()
  }
}
