package com.talsatra.mydreeba_device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Réceptrice du résultat de `PackageInstaller` :
 *
 * - succès        → rien à noter, puis `Installeur.apresMiseAJour`
 * - confirmation requise → `pending_user`, puis écran de confirmation ou
 *   notification cliquable
 * - tout autre code → `failure: <raison>`
 */
class ResultatInstallation : BroadcastReceiver() {
    /**
     * The STATUS_FAILURE default sends an intent without a status to the failure branch. Success
     * records nothing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (val statut = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> Installeur.apresMiseAJour(context)
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra exists from API 33. Older versions use the untyped
                // form.
                val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // Without a confirmation intent, nothing is recorded.
                if (confirmation != null) {
                    Installeur.noter(context, "pending_user")
                    // En mode interactif, on tente d'ouvrir la confirmation
                    // directement ; sinon, notification cliquable.
                    if (intent.getBooleanExtra("interactif", false)) {
                        try {
                            // A receiver context is not an activity, so NEW_TASK is required to
                            // start the screen.
                            context.startActivity(
                                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                            return
                        } catch (e: Exception) {
                            // repli : notification ci-dessous
                        }
                    }
                    // Reached when not interactive, or when startActivity threw.
                    Installeur.notifierConfirmation(context, confirmation)
                }
            }
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // A missing message is recorded as "failure: inconnue".
                Installeur.noter(context, "failure: ${message ?: "inconnue"}")
            }
        }
    }
}
