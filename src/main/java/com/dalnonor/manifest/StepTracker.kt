package com.dalnonor.manifest

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads the phone's step counter (TYPE_STEP_COUNTER), converts the cumulative
 * count since boot into "steps today", and persists it in shared preferences.
 *
 *   - base is the raw counter value that today's count is measured from.
 *   - carry keeps today's steps counted before a reboot reset the counter.
 *   - on a new day, if the last reading is at most 6h old, steps since that
 *     reading are credited to the new day; otherwise counting starts fresh.
 */
object StepTracker {
    private const val PREFS = "fl_step_sensor"
    private const val WORK_NAME = "fl_step_counter"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun storedToday(c: Context): Long {
        val p = prefs(c)
        val today = LocalDate.now().toString()
        // A value saved on an earlier day reads as 0 until a new reading is taken.
        return if (p.getString("day", null) == today) p.getLong("today", 0) else 0L
    }

    /** Apply a new raw counter reading; returns today's step count. */
    @Synchronized
    fun updateToday(c: Context, raw: Long): Long {
        val p = prefs(c)
        val now = System.currentTimeMillis()
        val today = LocalDate.now().toString()
        val day = p.getString("day", null)
        var base = p.getLong("base", -1)
        var carry = p.getLong("carry", 0)
        val lastRaw = p.getLong("lastRaw", -1)
        val lastMs = p.getLong("lastMs", 0)

        if (lastRaw < 0 || base < 0) {
            base = raw; carry = 0       // first ever reading
        } else {
            if (raw < lastRaw) {
                // After a reboot the counter restarts near zero. With base 1000, lastRaw 4000 and
                // raw 200, carry becomes 3000 and today becomes 3200.
                carry += (lastRaw - base).coerceAtLeast(0); base = 0   // reboot reset
            }
            if (day != today) {
                val gap = now - lastMs                                  // gap since last reading
                // 21,600,000 ms is 6 h. A negative gap, from the clock moving back, starts fresh.
                // After a reboot the gap is counted from the reboot's base 0, not the old lastRaw.
                base = if (gap in 0..21_600_000L) (if (raw < lastRaw) 0 else lastRaw) else raw      // <=6h → credit the gap; else fresh
                carry = 0
            }
        }

        // This clamps the result so a stored count is never negative.
        val newToday = (carry + (raw - base)).coerceAtLeast(0)
        p.edit().putString("day", today).putLong("base", base).putLong("carry", carry)
            .putLong("lastRaw", raw).putLong("lastMs", now)
            .putLong("today", newToday).apply()
        return newToday
    }

    /** One immediate counter reading; calls back with (sensor available, steps today). */
    fun readOnce(c: Context, onResult: (Boolean, Long) -> Unit) {
        val sm = c.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val counter = sm?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (sm == null || counter == null) { onResult(false, storedToday(c)); return }
        // The listener and the timeout both run on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val done = AtomicBoolean(false)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // The sensor event and the timeout race; compareAndSet lets only the first one
                // unregister and report, exactly once.
                if (!done.compareAndSet(false, true)) return
                try { sm.unregisterListener(this) } catch (_: Exception) {}
                onResult(true, updateToday(c, e.values[0].toLong()))
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
        // If no reading arrives before the timeout, report the stored total instead.
        sm.registerListener(listener, counter, SensorManager.SENSOR_DELAY_UI, handler)
        handler.postDelayed({
            if (done.compareAndSet(false, true)) {
                try { sm.unregisterListener(listener) } catch (_: Exception) {}
                onResult(true, storedToday(c))
            }
        }, 3500)
    }

    fun scheduleWorker(c: Context) {
        try {
            val req = PeriodicWorkRequestBuilder<StepCounterWorker>(15, TimeUnit.MINUTES).build()
            // KEEP leaves an existing schedule in place, so repeated calls do not restart the
            // 15-minute period.
            WorkManager.getInstance(c).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        } catch (e: Exception) {}
    }
}
