/*
 * Robolectric tests drive EzeEntrenosPlugin through Anfitrion, which invokes each @PluginMethod by
 * name with JSON options and idles the main looper until the call resolves or rejects. When the
 * plugin starts a permission screen, Anfitrion grants the requested permissions in the package
 * manager and hands an activity result back to the plugin. A Health Connect binder registered as
 * "healthconnect" keeps every inserted record, and sesiones formats those records for the
 * assertions. Ejemplo replays a file of calls named by the "llamadas" property.
 */
package app.calnovo.plugin.health

import android.app.Activity
import android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ExerciseSessionRecord
import android.os.Looper.getMainLooper
import androidx.activity.result.ActivityResult
import com.getcapacitor.*
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager.*
import stubs.ServicioHealthConnect

@RunWith(RobolectricTestRunner::class)
class EzeEntrenosPluginTest {
  val valida = """{"id":"7","inicio":"2024-03-31T00:30:00Z","fin":"2024-03-31T01:30:00Z""""

  @Test
  fun estado() {
    assertEquals("""{"disponible":false,"permitido":false}""", Anfitrion(false).llamar("estado"))
    // Health Connect is bound, but nothing has been granted yet.
    assertEquals("""{"disponible":true,"permitido":false}""", Anfitrion().llamar("estado"))
  }

  @Test
  fun pedirPermiso() {
    val host = Anfitrion()
    val si = """{"disponible":true,"permitido":true}"""
    assertEquals(si, host.llamar("pedirPermiso"))
    // The first call opens the permission screen for exercise writing only.
    assertEquals(listOf("android.permission.health.WRITE_EXERCISE"), host.pedidos)
    assertEquals(si, host.llamar("pedirPermiso"))
    // Once the permission is granted, no screen starts, so llamar resets pedidos to null.
    assertNull(host.pedidos)
  }

  @Test
  fun guardar() {
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"))
    val host = Anfitrion()
    host.llamar("pedirPermiso")
    assertEquals("""{"ok":true}""", host.llamar("guardar", """$valida,"tipo":"running","titulo":"Carrera"}"""))
    host.llamar("guardar", """$valida,"tipo":"nadar"}""")
    // The platform's types: running 33, other workout (0) 58.
    val (carrera, otra) = host.sesiones()
    assertEquals("2024-03-31T00:30:00Z +01:00 - 2024-03-31T01:30:00Z +02:00 tipo 33 Carrera ezelife-7", carrera)
    assertTrue(" tipo 58 " in otra)
  }

  @Test
  fun guardarRechaza() {
    assertEquals("rechazada: Health Connect no está disponible", Anfitrion(false).llamar("guardar", "$valida}"))
    val host = Anfitrion()
    // This host never asked for permission.
    assertEquals("rechazada: Sin permiso para escribir ejercicio", host.llamar("guardar", "$valida}"))
    assertEquals("rechazada: Faltan id, inicio o fin", host.llamar("guardar", """{"id":"7"}"""))
    assertEquals("rechazada: Fecha inválida", host.llamar("guardar", """{"id":"7","inicio":"ayer","fin":"hoy"}"""))
    // Replacing "01:" turns fin into 00:30Z, equal to inicio, so equal times are rejected.
    assertEquals("rechazada: El fin tiene que ser después del inicio", host.llamar("guardar", valida.replace("01:", "00:") + "}"))
  }

  @Test
  fun handleOnDestroy() {
    // After destroy, the call never settles within the wait, so llamar returns null.
    Anfitrion().run { plugin.handleOnDestroy(); assertNull(llamar("estado")) }
  }
}

@RunWith(RobolectricTestRunner::class)
class Ejemplo {
  @Test
  fun ejemplo() {
    val host = Anfitrion(System.getProperty("healthconnect") != "false")
    // Each line holds a method name, then optional JSON; with no space the options default to
    // "{}".
    File(System.getProperty("llamadas")).forEachLine {
      val metodo = it.substringBefore(' ')
      println("${host.nombre}.$metodo ${host.llamar(metodo, it.substringAfter(' ', "{}"))}")
    }
    host.plugin.handleOnDestroy()
    host.sesiones().forEach(::println)
  }
}

/** The host: loads the plugin under its @CapacitorPlugin name, calls it, plays the user on Health Connect. */
class Anfitrion(conHealthConnect: Boolean = true) {
  val app = RuntimeEnvironment.getApplication()
  val nombre = EzeEntrenosPlugin::class.java.getAnnotation(CapacitorPlugin::class.java)!!.name
  val plugin = EzeEntrenosPlugin().apply { context = app }
  val servicio = ServicioHealthConnect().takeIf { conHealthConnect }
  var pedidos: List<String>? = null

  init {
    setServiceAvailability("healthconnect", conHealthConnect) // an added binder outlives its test
    servicio?.let { addBinderService("healthconnect", IHealthConnectService::class.java, it) }
  }

  /** The answer as printed, or null if the call never settles. */
  fun llamar(metodo: String, opciones: String = "{}"): String? {
    val call = PluginCall(JSONObject(opciones))
    // Throws if no annotated method has that name.
    plugin.javaClass.methods.first { it.name == metodo && it.isAnnotationPresent(PluginMethod::class.java) }.invoke(plugin, call)
    esperar(call)
    // Consumes the started intent; it is null when the plugin launched nothing.
    val pantalla = shadowOf(app).nextStartedActivity
    pedidos = pantalla?.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")?.toList()
    if (pantalla != null) {
      println("  ${pantalla.action} $pedidos")
      // Setting conceder=false leaves the flags ungranted, which plays a user who refuses.
      if (System.getProperty("conceder") != "false") shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).run {
        // The flags array runs parallel to requestedPermissions, so index i sets the granted bit
        // for permission p.
        requestedPermissions!!.forEachIndexed { i, p ->
          if (p in pedidos!!) requestedPermissionsFlags!![i] = requestedPermissionsFlags!![i] or REQUESTED_PERMISSION_GRANTED
        }
      }
      // RESULT_OK is sent either way; only the permission flags differ.
      plugin.alResultado(ActivityResult(Activity.RESULT_OK, null))
      esperar(call)
    }
    // The resolved JSON, else the rejection message, else null if the call is still pending.
    return call.resuelta?.toString() ?: call.rechazada?.let { "rechazada: $it" }
  }

  fun sesiones() = servicio!!.records.map {
    with(it.toExternalRecord() as ExerciseSessionRecord) {
      "$startTime $startZoneOffset - $endTime $endZoneOffset tipo $exerciseType $title ${metadata.clientRecordId}"
    }
  }

  /**
   * At most 200 rounds of about 10 ms each, so a call gets roughly 2 s to settle.
   */
  private fun esperar(call: PluginCall) = repeat(200) {
    if (call.resuelta == null && call.rechazada == null) shadowOf(getMainLooper()).idle().also { Thread.sleep(10) }
  }
}
