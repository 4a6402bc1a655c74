// Stand-in for Health Connect, a system service from Android 14 on that Robolectric lacks (the
// service itself is published by ShadowHealthServiceManager): a HealthConnectManager that keeps the
// records in memory and does the work of the calls that connect-client makes for the app (insert,
// read by type and time range, step totals per period). connect-client runs on top unchanged.
// Registered in src/test/resources/robolectric.properties.
package stubs

import android.app.Application
import android.health.connect.AggregateRecordsGroupedByPeriodResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.os.OutcomeReceiver
import java.time.LocalDateTime
import java.time.Period
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment

@Implements(value = HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {
  companion object {
    private val stores = WeakHashMap<Application, MutableList<Record>>()

    /** Runs [use] on the device's one store, shared by every context; a new one for each test's device. */
    private fun <R> records(use: (MutableList<Record>) -> R): R =
      synchronized(stores) { use(stores.getOrPut(RuntimeEnvironment.getApplication()) { mutableListOf() }) }

    private fun time(r: Record) = (r as? InstantRecord)?.time ?: (r as IntervalRecord).startTime
  }

  @Implementation
  fun insertRecords(
    inserted: List<Record>, executor: Executor, callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>
  ) {
    inserted.forEach { it.metadata.id = UUID.randomUUID().toString() }
    records { it += inserted }
    executor.execute { callback.onResult(InsertRecordsResponse(inserted)) }
  }

  @Implementation
  fun <T : Record> readRecords(
    request: ReadRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>
  ) {
    val range = (request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter as TimeInstantRangeFilter
    val found = records { all ->
      all.filter { request.recordType.isInstance(it) && time(it) >= range.startTime && time(it) < range.endTime }
    }.sortedBy(::time).map(request.recordType::cast)
    executor.execute { callback.onResult(ReadRecordsResponse(found, -1)) }
  }

  /** Sums the step counts of each [period] slice of the local time range, by each record's local start. */
  @Implementation
  fun <T> aggregateGroupByPeriod(
    request: AggregateRecordsRequest<T>, period: Period, executor: Executor,
    callback: OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException>
  ) {
    val range = request.timeRangeFilter as LocalTimeRangeFilter
    val steps = records { it.filterIsInstance<StepsRecord>() }
    val slices = mutableListOf<AggregateRecordsGroupedByPeriodResponse<T>>()
    val last = range.endTime!!
    var start = range.startTime!!
    while (start < last) {
      val end = minOf(start + period, last)
      val inSlice = steps.filter { LocalDateTime.ofInstant(it.startTime, it.startZoneOffset) in start..<end }
      val result = if (inSlice.isEmpty()) emptyMap() else mapOf(
        StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier to AggregateResult(inSlice.sumOf { it.count })
          .setDataOrigins(inSlice.map { it.metadata.dataOrigin.packageName })
      )
      slices += AggregateRecordsGroupedByPeriodResponse(start, end, result)
      start = end
    }
    executor.execute { callback.onResult(slices) }
  }
}
