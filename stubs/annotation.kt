// Stand-in for Capacitor's annotations.
package com.getcapacitor.annotation

annotation class CapacitorPlugin(val name: String)

annotation class ActivityCallback
