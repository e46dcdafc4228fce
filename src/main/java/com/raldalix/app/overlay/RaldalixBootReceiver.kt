package com.raldalix.app.overlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.raldalix.app.data.SessionStore

/** Relança o overlay após reboot/atualização se o utilizador o ativou. */
class RaldalixBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    // Stops on a null intent or action. Only boot-completed and package-replaced broadcasts
    // continue.
    val action = intent?.action ?: return
    if (action != Intent.ACTION_BOOT_COMPLETED &&
      action != Intent.ACTION_MY_PACKAGE_REPLACED
    ) {
      return
    }
    val store = SessionStore(context.applicationContext)
    // Restarts only with auto-start enabled, a logged-in session and overlay permission granted.
    if (!store.overlayAutoEnabled || !store.isLoggedIn()) return
    if (!Settings.canDrawOverlays(context)) return
    try {
      FloatingRaldalixService.start(context.applicationContext)
    } catch (_: Exception) {
      // Falha ao iniciar o serviço é ignorada
    }
  }
}
