/*
 * Shows one padded text view explaining what Health Connect data the app reads and writes, and
 * that this data stays on the device.
 */
package com.dalnonor.manifest

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Explains how the app uses Health Connect data.
 */
class PermissionsRationaleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tv = TextView(this)
        // 16 dp converted to pixels: at density 2.0 this is 32, so the top padding becomes 64.
        val pad = (16 * resources.displayMetrics.density).toInt()
        tv.setPadding(pad, pad * 2, pad, pad)
        tv.textSize = 16f
        tv.text = "FastLane reads your step count and weight from Health Connect to fill your " +
            "dashboard automatically, and can save weights you log back to Health Connect. " +
            "Your health data never leaves your device — FastLane has no server and shows no ads."
        setContentView(tv)
    }
}
