package com.dalnonor.manifest;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // Enforce the stable device density so the WebView lays out at the device's natural resolution
        // when an OEM "display size" mode has raised densityDpi above it. No-op when the OS already
        // reports the stable density.
        Configuration stable = new Configuration(base.getResources().getConfiguration());
        // Only ever lowers the density; a device reporting below its stable value is left alone.
        if (DisplayMetrics.DENSITY_DEVICE_STABLE > 0
                && stable.densityDpi > DisplayMetrics.DENSITY_DEVICE_STABLE) {
            stable.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            base = base.createConfigurationContext(stable);
        }
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native health plugin before bridge init.
        registerPlugin(HealthBridgePlugin.class);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which builds the bridge and its WebView.
        clampFontScale();
    }

    // Caps the WebView text zoom at 100% of the system font scale and pins the viewport settings.
    private void clampFontScale() {
        // Any failure here leaves the WebView's default zoom and viewport settings.
        try {
            WebSettings settings = getBridge().getWebView().getSettings();
            // Scales above 1.0 are capped, so fontScale 1.3 gives 100 and 0.85 gives 85.
            int percent = Math.round(Math.min(getResources().getConfiguration().fontScale, 1.0f) * 100f);
            settings.setTextZoom(percent);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        } catch (Exception ignored) {
        }
    }
}
