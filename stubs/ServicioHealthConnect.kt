// Stand-in for the phone's Health Connect service: keeps every record inserted, answers new ids.
package stubs

import android.content.AttributionSource
import android.health.connect.aidl.*
import android.health.connect.internal.datatypes.RecordInternal
import java.util.UUID

class ServicioHealthConnect : IHealthConnectService.Default() {
  val records = mutableListOf<RecordInternal<*>>()

  override fun insertRecords(source: AttributionSource, parcel: RecordsParcel, cb: IInsertRecordsResponseCallback) {
    records += parcel.records
    cb.onResult(InsertRecordsResponseParcel(parcel.records.map { UUID.randomUUID().toString() }))
  }
}
