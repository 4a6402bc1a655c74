package com.dalnonor.manifest

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Mass
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.time.Instant
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Capacitor-мост к Health Connect.
 * Поверхность JS-API:
 *   isAvailable / requestPermissions / getSteps{from,to}→{days:[{date,steps}]}
 *   / getWeights{from,to}→{entries:[{date,kg}]} / writeWeight{kg,date}→{ok}
 *   / getStepSensor→{available,today}
 * (date = ISO-строка UTC; день считаем в ЛОКАЛЬНОМ поясе устройства.)
 *
 * Шаги идут через ДВОЙНОЙ источник:
 *   • getSteps — агрегат daily COUNT_TOTAL из Health Connect. Покрывает
 *     прошлые дни.
 *   • шаги «сейчас» (сегодня) — телефонный TYPE_STEP_COUNTER через StepTracker,
 *     в реальном времени шлются событием 'steps'.
 */
@CapacitorPlugin(
  name = "HealthBridge",
  // Отдельный dangerous-permission: сенсор шагов (TYPE_STEP_COUNTER) с API 29
  // требует ACTIVITY_RECOGNITION.
  permissions = [Permission(alias = "activity", strings = ["android.permission.ACTIVITY_RECOGNITION"])]
)
class HealthBridgePlugin : Plugin() {

  /**
   * SupervisorJob keeps one failed request from cancelling the others; Health Connect calls run on
   * IO.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val dayFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")

  // Что спрашиваем: чтение шагов/веса + запись веса (вес «обратно» в HC).
  private val permissions = setOf(
    HealthPermission.getReadPermission(StepsRecord::class),
    HealthPermission.getReadPermission(WeightRecord::class),
    HealthPermission.getWritePermission(WeightRecord::class)
  )

  // Минимально-достаточное разрешение ── только ШАГИ.
  private val essentialPermission = HealthPermission.getReadPermission(StepsRecord::class)

  private fun sdkAvailable(): Boolean =
    HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

  private fun client(): HealthConnectClient = HealthConnectClient.getOrCreate(context)

  @PluginMethod
  fun isAvailable(call: PluginCall) {
    val ret = JSObject()
    ret.put("available", sdkAvailable())
    call.resolve(ret)
  }

  // Шаги «сейчас» прямо с телефона через TYPE_STEP_COUNTER — кумулятивный
  // счётчик с загрузки; «сегодня» считает StepTracker. Работает без Health
  // Connect. Если сенсора нет/нет прав — available:false.
  @PluginMethod
  fun getStepSensor(call: PluginCall) {
    // Below API 29 no runtime permission is needed for the step counter.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
      ContextCompat.checkSelfPermission(
        context, android.Manifest.permission.ACTIVITY_RECOGNITION
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      // The last argument must match the name of the @PermissionCallback method.
      requestPermissionForAlias("activity", call, "onStepSensorPermission")
      return
    }
    readStepSensor(call)
  }

  @PermissionCallback
  private fun onStepSensorPermission(call: PluginCall) {
    // A denial still resolves, with available:false and today:0, so JS never gets a rejection.
    if (getPermissionState("activity") == PermissionState.GRANTED) readStepSensor(call)
    else call.resolve(JSObject().apply { put("available", false); put("today", 0) })
  }

  /** Разовый снимок шагов «сейчас»; одновременно поднимает фоновый трекер. */
  private fun readStepSensor(call: PluginCall) {
    // Фоновый подсчёт шагов через StepTracker.
    StepTracker.scheduleWorker(context)
    StepTracker.readOnce(context) { avail, today ->
      call.resolve(JSObject().apply { put("available", avail); put("today", today) })
    }
  }

  // Живой листнер живёт, пока приложение на переднем плане: регистрируется в
  // handleOnResume, освобождается в handleOnPause.
  private var liveStepListener: SensorEventListener? = null

  override fun handleOnResume() {
    super.handleOnResume()
    // Подключаем фоновый шаг-воркер и для установок, которые ещё не вызвали getStepSensor.
    StepTracker.scheduleWorker(context)
    // Стрим «шаги в реальном времени» — listener на TYPE_STEP_COUNTER.
    // Каждое событие несёт кумулятивный счёт с загрузки → updateToday(база
    // полуночи) → notifyListeners('steps', {today}).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
      ContextCompat.checkSelfPermission(
        context, android.Manifest.permission.ACTIVITY_RECOGNITION
      ) != PackageManager.PERMISSION_GRANTED
    ) return // без прав молча пропускаем
    val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
    val sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
    val listener = object : SensorEventListener {
      override fun onSensorChanged(e: SensorEvent) {
        // values[0] is the float step total since boot. StepTracker turns it into today's count.
        val todayCount = StepTracker.updateToday(context, e.values[0].toLong())
        notifyListeners("steps", JSObject().apply { put("today", todayCount) })
      }
      override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }
    // The instance is kept so handleOnPause can unregister exactly this listener.
    liveStepListener = listener
    try {
      // A failed registration is ignored. The field is already set, so pause still tries to
      // unregister.
      sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
    } catch (ignored: Exception) {}
  }

  override fun handleOnPause() {
    try {
      liveStepListener?.let { (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(it) }
    } catch (ignored: Exception) {}
    // Cleared so a later pause does nothing.
    liveStepListener = null
    super.handleOnPause()
  }

  @PluginMethod
  override fun requestPermissions(call: PluginCall) {
    if (!sdkAvailable()) {
      call.resolve(JSObject().apply { put("granted", false) })
      return
    }
    scope.launch {
      try {
        val granted = client().permissionController.getGrantedPermissions()
        // The screen is skipped only when all three permissions are held; missing either weight
        // permission shows it again.
        if (granted.containsAll(permissions)) {
          call.resolve(JSObject().apply { put("granted", true) })
          return@launch
        }
        // Системный экран разрешений Health Connect запускаем через
        // startActivityForResult; ответ придёт в onPermissionResult.
        val contract = PermissionController.createRequestPermissionResultContract()
        val intent = contract.createIntent(context, permissions)
        // The coroutine runs on an IO thread, so the activity launch is moved to the UI thread.
        activity.runOnUiThread { startActivityForResult(call, intent, "onPermissionResult") }
      } catch (e: Exception) {
        call.resolve(JSObject().apply { put("granted", false) })
      }
    }
  }

  /** Возврат в JS из системного экрана разрешений. */
  @ActivityCallback
  fun onPermissionResult(call: PluginCall?, result: ActivityResult) {
    // With no saved call there is nothing to resolve.
    if (call == null) return
    scope.launch {
      val granted = try {
        // After the system screen only the steps-read permission decides the answer, so denying
        // the weight permissions still returns granted:true.
        client().permissionController.getGrantedPermissions().contains(essentialPermission)
      } catch (e: Exception) { false }
      call.resolve(JSObject().apply { put("granted", granted) })
    }
  }

  @PluginMethod
  fun getSteps(call: PluginCall) {
    // Missing Health Connect, bad input and read failures all resolve as an empty list, which JS
    // cannot tell apart from having no data.
    if (!sdkAvailable()) { emptyResult(call, "days"); return }
    val from = parseInstant(call.getString("from"))
    val to = parseInstant(call.getString("to"))
    if (from == null || to == null) { emptyResult(call, "days"); return }
    scope.launch {
      try {
        // The range is turned into device-local date-times so the one-day slices follow local
        // days. The start moves back to local midnight of its day, so each slice is one whole date.
        val response = client().aggregateGroupByPeriod(
          AggregateGroupByPeriodRequest(
            metrics = setOf(StepsRecord.COUNT_TOTAL),
            timeRangeFilter = TimeRangeFilter.between(
              from.atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(),
              to.atZone(ZoneId.systemDefault()).toLocalDateTime()
            ),
            timeRangeSlicer = Period.ofDays(1)
          )
        )
        val days = JSArray()
        for (bucket in response) {
          // Days with no data or a zero total are left out, so JS sees gaps rather than zeros.
          val total = bucket.result[StepsRecord.COUNT_TOTAL] ?: continue
          if (total <= 0) continue
          days.put(JSObject().apply {
            put("date", bucket.startTime.toLocalDate().format(dayFormat))
            put("steps", total)
          })
        }
        call.resolve(JSObject().apply { put("days", days) })
      } catch (e: Exception) {
        emptyResult(call, "days")
      }
    }
  }

  @PluginMethod
  fun getWeights(call: PluginCall) {
    if (!sdkAvailable()) { emptyResult(call, "entries"); return }
    val from = parseInstant(call.getString("from"))
    val to = parseInstant(call.getString("to"))
    if (from == null || to == null) { emptyResult(call, "entries"); return }
    scope.launch {
      try {
        val response = client().readRecords(
          ReadRecordsRequest(
            recordType = WeightRecord::class,
            timeRangeFilter = TimeRangeFilter.between(from, to)
          )
        )
        val entries = JSArray()
        for (rec in response.records) {
          // The day comes from the device's current zone, not the record's own offset. Several
          // weighings on one day give several entries with the same date.
          val day = rec.time.atZone(ZoneId.systemDefault()).toLocalDate()
          entries.put(JSObject().apply {
            put("date", day.format(dayFormat))
            put("kg", rec.weight.inKilograms)
          })
        }
        call.resolve(JSObject().apply { put("entries", entries) })
      } catch (e: Exception) {
        emptyResult(call, "entries")
      }
    }
  }

  @PluginMethod
  fun writeWeight(call: PluginCall) {
    val kg = call.getDouble("kg")
    val date = parseInstant(call.getString("date"))
    // Non-positive weights and unparseable dates resolve ok:false without touching Health Connect.
    if (!sdkAvailable() || kg == null || kg <= 0 || date == null) {
      call.resolve(JSObject().apply { put("ok", false) })
      return
    }
    scope.launch {
      val ok = try {
        val zone = ZoneId.systemDefault()
        // The offset comes from the zone rules at that instant, so daylight saving is honoured. A
        // zone at +01:00 in winter and +02:00 in summer gets whichever applies to this date.
        val offset = zone.rules.getOffset(date)
        client().insertRecords(
          listOf(
            WeightRecord(
              time = date,
              zoneOffset = offset,
              weight = Mass.kilograms(kg),
              metadata = Metadata.manualEntry()
            )
          )
        )
        true
      } catch (e: Exception) { false }
      call.resolve(JSObject().apply { put("ok", ok) })
    }
  }

  /**
   * A string that Instant.parse rejects, such as a date with no time, yields null.
   */
  private fun parseInstant(iso: String?): Instant? =
    try { if (iso != null) Instant.parse(iso) else null } catch (e: Exception) { null }

  private fun emptyResult(call: PluginCall, key: String) {
    call.resolve(JSObject().apply { put(key, JSArray()) })
  }
}
