// Stand-in for the Capacitor host API: what EzeEntrenosPlugin calls, and alResultado for the host.
package com.getcapacitor

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import com.getcapacitor.annotation.ActivityCallback
import org.json.JSONObject

open class JSObject : JSONObject()

annotation class PluginMethod

class PluginCall(private val opciones: JSONObject) {
  var resuelta: JSObject? = null
  var rechazada: String? = null

  fun getString(name: String) = opciones.opt(name) as? String
  fun resolve(data: JSObject) { resuelta = data }
  /**
   * Only the message is kept; Capacitor's reject also passes the code to the web side.
   */
  fun reject(msg: String, code: String? = null, ex: Exception? = null) { rechazada = msg }
}

open class Plugin {
  lateinit var context: Context
  private var guardada: PluginCall? = null
  private var retorno: String? = null

  open fun handleOnDestroy() {}

  fun startActivityForResult(call: PluginCall, intent: Intent, callbackName: String) {
    guardada = call
    retorno = callbackName
    context.startActivity(intent)
  }

  fun alResultado(result: ActivityResult) = javaClass.declaredMethods
    .first { it.name == retorno && it.isAnnotationPresent(ActivityCallback::class.java) }
    .run { isAccessible = true; invoke(this@Plugin, guardada, result) }
}
