/*
 * Files are installed only after three checks pass in turn: the APK exists, installing from this
 * source is allowed, and its SHA-256 matches the expected hash. The file is then streamed into a
 * PackageInstaller session whose commit reports back by a broadcast to ResultatInstallation, keyed
 * by the session id. One private SharedPreferences file carries state between calls: installer
 * stores "rouvrir" before committing, and apresMiseAJour reads and clears it later. noter writes
 * "resultat", and prendreResultat reads and clears it. The notification helpers share one channel
 * and two fixed ids, so a new post replaces the earlier one with the same id.
 */
package com.talsatra.mydreeba_device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Self-update installer: verifies the SHA-256 of a downloaded APK, then hands it to the
 * PackageInstaller as an update of this app. The install result arrives asynchronously
 * through [ResultatInstallation]; notifications invite the user to confirm the install and,
 * in interactive mode, to reopen the app once it is up to date.
 */
object Installeur {
    private const val PREFS = "mydreeba_mises_a_jour"
    private const val NOTIF_CONFIRMATION = 889
    private const val NOTIF_A_JOUR = 890
    private const val CANAL = "mydreeba_mises_a_jour"

    /// From Android 8 on, asks the per-app "install unknown apps" permission; below, reads the
    /// global "unknown sources" setting.
    fun peutInstaller(context: Context): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.packageManager.canRequestPackageInstalls()
    } else {
        // The default 0 makes a missing setting read as not allowed.
        Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
    }

    /// Opens the one-time "allow updates from this source" screen for MyDreeba.
    fun ouvrirReglage(context: Context) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.packageName),
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        // The context may not be an activity, so the screen needs its own task.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /// Verifies the transport hash, then hands the file to the PackageInstaller and returns
    /// immediately (the confirmation arrives later, asynchronously, through
    /// [ResultatInstallation]). Result values: "started", "missing", "not_allowed", "checksum",
    /// or "error: ...".
    fun installer(context: Context, chemin: String, sha256: String, interactif: Boolean): String {
        val fichier = File(chemin)
        // isFile is false for a directory as well as for a missing path.
        if (!fichier.isFile) return "missing"
        if (!peutInstaller(context)) return "not_allowed"
        // empreinte yields lowercase hex, so ignoring case lets an uppercase expected hash match
        // too.
        if (!empreinte(fichier).equals(sha256, ignoreCase = true)) {
            fichier.delete() // corrupt download: drop it
            return "checksum"
        }

        var sessionId = -1
        return try {
            val installeur = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            )
            // Restricts the session to this app's own package, so the APK is accepted only as an
            // update of this app.
            params.setAppPackageName(context.packageName)
            params.setSize(fichier.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Let the update go through without a confirmation when Android allows it.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            sessionId = installeur.createSession(params)
            // commit is synchronous so the flag is on disk before the session can finish and
            // apresMiseAJour reads it; removing "resultat" keeps a stale result from an earlier
            // attempt from being reported for this one.
            prefs(context).edit().putBoolean("rouvrir", interactif).remove("resultat").commit()

            installeur.openSession(sessionId).use { session ->
                FileInputStream(fichier).use { entree ->
                    session.openWrite("mydreeba.apk", 0, fichier.length()).use { sortie ->
                        entree.copyTo(sortie)
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(sortie)
                    }
                }
                // setPackage makes the result broadcast explicit, so only this app's receiver gets
                // it.
                val intent = Intent(context, ResultatInstallation::class.java)
                    .setPackage(context.packageName)
                    .putExtra("interactif", interactif)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE // the system fills in the install status itself
                    } else {
                        0
                    })
                // Using sessionId as the request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT only refreshes extras for the same session.
                val retour = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                // commit returns at once; the outcome arrives later through the retour intent.
                session.commit(retour.intentSender)
            }
            "started"
        } catch (e: Exception) {
            // Abandons a session already created, so its half-written bytes do not stay on the
            // device.
            if (sessionId != -1) context.packageManager.packageInstaller.abandonSession(sessionId)
            "error: ${e.message}"
        }
    }

    /// Returns the last install result, if any, then forgets it.
    fun prendreResultat(context: Context): String? {
        val p = prefs(context)
        // Returns null when no result has been recorded since the last read.
        val resultat = p.getString("resultat", null)
        p.edit().remove("resultat").apply()
        return resultat
    }

    // --- Internals ---

    internal fun noter(context: Context, resultat: String) {
        // Overwrites any earlier result; only the latest is kept until prendreResultat takes it.
        prefs(context).edit().putString("resultat", resultat).apply()
    }

    /// Posts a notification inviting the user to tap; the action opens whatever intent is
    /// passed (the confirmation screen, or the app's launch intent once the update is done).
    internal fun notifier(context: Context, id: Int, titre: String, texte: String, action: Intent) {
        val gestionnaire = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Recreating an existing channel with the same id does nothing, so calling this on every
        // post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gestionnaire.createNotificationChannel(
                NotificationChannel(CANAL, "Mises à jour de MyDreeba", NotificationManager.IMPORTANCE_HIGH),
            )
        }
        // The notification id doubles as request code, so the confirmation and "up to date"
        // notifications keep separate PendingIntents.
        val choix = PendingIntent.getActivity(
            context, id, action,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Status-bar icon from the app's drawables; falls back to the launcher icon only if
        // the resource is missing.
        val smallIcon = context.resources
            .getIdentifier("ic_bg_service_small", "drawable", context.packageName)
            .let { if (it != 0) it else context.applicationInfo.icon }
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CANAL)
        } else {
            Notification.Builder(context)
        }
        // Posting with an id already shown replaces that notification.
        gestionnaire.notify(
            id,
            builder
                .setSmallIcon(smallIcon)
                .setContentTitle(titre)
                .setContentText(texte)
                .setContentIntent(choix)
                .setAutoCancel(true)
                .build(),
        )
    }

    /// Posts the notification that opens Android's install confirmation screen when tapped.
    internal fun notifierConfirmation(context: Context, confirmation: Intent) {
        // PendingIntent.getActivity starts the intent outside any activity, so it needs a new
        // task; addFlags also changes the caller's intent.
        val intent = confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notifier(
            context, NOTIF_CONFIRMATION,
            "Mise à jour de MyDreeba prête",
            "Touchez pour l'installer (le suivi reprend tout seul)",
            intent,
        )
    }

    /// Clean up after a confirmed install: cancel the leftover notification and, if the
    /// install was started in interactive mode, invite the user to reopen the app by
    /// touching a notification.
    internal fun apresMiseAJour(context: Context) {
        val gestionnaire = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs in both modes, so a pending confirmation notification never outlives the install.
        gestionnaire.cancel(NOTIF_CONFIRMATION)
        val p = prefs(context)
        // The flag is removed only when true, so the reopen invitation is shown at most once per
        // interactive install.
        if (!p.getBoolean("rouvrir", false)) return // automatic mode: nothing should pop up
        p.edit().remove("rouvrir").apply()
        // Without a launch intent nothing is shown; the flag was already cleared.
        val principal = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // Read after the update, so versionName is that of the newly installed version.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        notifier(
            context, NOTIF_A_JOUR,
            "MyDreeba est à jour",
            "Version ${info.versionName} : touchez pour l'ouvrir",
            principal,
        )
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun empreinte(fichier: File): String {
        val sha = MessageDigest.getInstance("SHA-256")
        FileInputStream(fichier).use { flux ->
            val tampon = ByteArray(64 * 1024)
            while (true) {
                val lu = flux.read(tampon)
                if (lu < 0) break
                sha.update(tampon, 0, lu)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all; negative bytes format
        // unsigned, so -1 gives "ff" and 10 gives "0a".
        return sha.digest().joinToString("") { "%02x".format(it) }
    }
}
