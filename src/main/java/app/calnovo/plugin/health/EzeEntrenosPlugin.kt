/*
 * Lets a Capacitor web layer use Health Connect to check availability, ask for the write
 * permission on exercise sessions, and save one exercise session from ISO-8601 instants. Each
 * entry point checks SDK availability right away, then runs the permission query and any write
 * inside seguro. seguro runs them on the plugin's coroutine scope and turns any failure into a
 * rejected call. pedirPermiso hands the call, by method name, to alVolverDelPermiso, which checks
 * the granted permissions again once the dialog closes. handleOnDestroy cancels the scope, which
 * ends any launches still running.
 */
package app.calnovo.plugin.health

import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Escribe entrenamientos como sesiones de ejercicio en Health Connect.
 */
@CapacitorPlugin(name = "EzeEntrenos")
class EzeEntrenosPlugin : Plugin() {

  /**
   * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs a block
   * at once when the caller is already on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  val permiso: String = HealthPermission.getWritePermission(ExerciseSessionRecord::class)
  val contrato = PermissionController.createRequestPermissionResultContract()

  /**
   * Any status other than SDK_AVAILABLE gives null, and every caller treats null as "not
   * available".
   */
  private fun cliente(): HealthConnectClient? =
    if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) {
      HealthConnectClient.getOrCreate(context)
    } else null

  private fun seguro(call: PluginCall, bloque: suspend (PluginCall) -> Unit) {
    scope.launch {
      try {
        bloque(call)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        Log.e("EzeEntrenos", "Health Connect falló", e)
        // reject takes an Exception, so a Throwable that is not one, such as an Error, is wrapped
        // first.
        call.reject(e.message ?: "Health Connect falló", null, e as? Exception ?: Exception(e))
      }
    }
  }

  private fun respuesta(disponible: Boolean, permitido: Boolean) = JSObject().apply {
    put("disponible", disponible)
    put("permitido", permitido)
  }

  override fun handleOnDestroy() {
    super.handleOnDestroy()
    scope.cancel()
  }

  @PluginMethod
  fun estado(call: PluginCall) {
    val client = cliente()
    // A missing SDK resolves rather than rejects, so the web side can read disponible=false.
    if (client == null) { call.resolve(respuesta(false, false)); return }
    seguro(call) {
      val otorgados = client.permissionController.getGrantedPermissions()
      call.resolve(respuesta(true, permiso in otorgados))
    }
  }

  @PluginMethod
  fun pedirPermiso(call: PluginCall) {
    val client = cliente()
    if (client == null) { call.resolve(respuesta(false, false)); return }
    seguro(call) {
      val otorgados = client.permissionController.getGrantedPermissions()
      // If the permission is already granted, the call resolves without opening the dialog.
      if (permiso in otorgados) { call.resolve(respuesta(true, true)); return@seguro }
      // The callback name has to match the method name alVolverDelPermiso exactly, or the result
      // never gets back to this call.
      startActivityForResult(call, contrato.createIntent(context, setOf(permiso)), "alVolverDelPermiso")
    }
  }

  @ActivityCallback
  private fun alVolverDelPermiso(call: PluginCall?, result: ActivityResult) {
    if (call == null) return
    val client = cliente()
    if (client == null) { call.resolve(respuesta(false, false)); return }
    seguro(call) {
      // The ActivityResult is not read. The granted set is queried again, so the answer matches
      // what Health Connect really holds.
      val otorgados = client.permissionController.getGrantedPermissions()
      call.resolve(respuesta(true, permiso in otorgados))
    }
  }

  @PluginMethod
  fun guardar(call: PluginCall) {
    val id = call.getString("id")
    val inicioStr = call.getString("inicio")
    val finStr = call.getString("fin")
    if (id.isNullOrBlank() || inicioStr.isNullOrBlank() || finStr.isNullOrBlank()) {
      call.reject("Faltan id, inicio o fin"); return
    }
    val inicio = try { Instant.parse(inicioStr) } catch (e: Exception) { call.reject("Fecha inválida", null, e); return }
    val fin = try { Instant.parse(finStr) } catch (e: Exception) { call.reject("Fecha inválida", null, e); return }
    // Equal instants are rejected too, so a session always lasts longer than zero.
    if (!fin.isAfter(inicio)) { call.reject("El fin tiene que ser después del inicio"); return }
    val tipo = WorkoutType.fromString(call.getString("tipo")) ?: ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT
    val titulo = call.getString("titulo")
    val client = cliente()
    if (client == null) { call.reject("Health Connect no está disponible"); return }
    seguro(call) {
      val otorgados = client.permissionController.getGrantedPermissions()
      // The permission is checked again at write time, because it may have been revoked since
      // pedirPermiso.
      if (permiso !in otorgados) { call.reject("Sin permiso para escribir ejercicio"); return@seguro }
      // Offsets are taken for each instant, so a session that crosses a daylight-saving change
      // gets different start and end offsets.
      val reglas = ZoneId.systemDefault().rules
      val sesion = ExerciseSessionRecord(
        startTime = inicio,
        // Zona local del celular
        startZoneOffset = reglas.getOffset(inicio),
        endTime = fin,
        endZoneOffset = reglas.getOffset(fin),
        metadata = Metadata.manualEntry(clientRecordId = "ezelife-$id"),
        exerciseType = tipo,
        title = titulo
      )
      // The call resolves only after the insert returns. If the insert throws, seguro rejects the
      // call instead.
      client.insertRecords(listOf(sesion))
      call.resolve(JSObject().apply { put("ok", true) })
    }
  }
}
