/*
 * Tests APK installation through the channel. installApk checks the file, the install permission
 * and the SHA-256 before it writes a PackageInstaller session. The status later delivered to
 * ResultatInstallation turns into a result that takeUpdateResult reads once, into a confirmation
 * screen or notification, or into an up-to-date notification. demarrer must run first, since the
 * session id it returns selects the PendingIntent that livrer uses to deliver a status as the
 * system would.
 */
package com.talsatra.mydreeba_device

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import com.talsatra.mydreeba.MainActivity
import com.talsatra.mydreeba.appeler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class InstallationTest {
    private lateinit var activite: MainActivity
    private lateinit var app: Application
    private val gestionnaire get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(gestionnaire)

    @Before
    fun lancer() {
        activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app = RuntimeEnvironment.getApplication()
        // Robolectric garde cette autorisation d'un test à l'autre.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    /** Un APK factice dans le cache, et son empreinte SHA-256 en minuscules. */
    private fun apk(): Pair<File, String> {
        // The content is fixed, so the digest is the same on every call; the file is rewritten
        // each time because a checksum failure deletes it.
        val fichier = File(app.cacheDir, "mydreeba.apk").apply { writeText("apk factice") }
        val empreinte = MessageDigest.getInstance("SHA-256").digest(fichier.readBytes())
            .joinToString("") { "%02x".format(it) }
        return fichier to empreinte
    }

    /**
     * Goes through appeler, which pumps the looper until installApk answers.
     */
    private fun installer(chemin: String, sha256: String, interactif: Boolean) =
        appeler(activite, "installApk", mapOf("path" to chemin, "sha256" to sha256, "interactive" to interactif)).valeur

    /** Lance une installation et rend l'id de sa session. */
    private fun demarrer(interactif: Boolean): Int {
        // Without this, installApk answers not_allowed and no session is created.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        var session = -1
        // Catches the id of the session that installApk creates; it stays -1 if none is created.
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) { session = sessionId }
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) {}
        })
        val (fichier, empreinte) = apk()
        assertEquals("started", installer(fichier.path, empreinte.uppercase(), interactif))
        // Lets the commit and its result broadcast run before the result is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric valide la session seul, sans statut : ce résultat-là est écarté.
        assertEquals("failure: inconnue", appeler(activite, "takeUpdateResult").valeur)
        return session
    }

    /** Remet un statut à ResultatInstallation par le PendingIntent de la session, comme le système. */
    private fun livrer(session: Int, statut: Intent) {
        val intent = Intent(app, ResultatInstallation::class.java).setPackage(app.packageName)
        // FLAG_NO_CREATE only finds an existing PendingIntent with the session id as request code
        // and an equal intent. The test expects installApk to have made one for this session.
        // FLAG_MUTABLE lets send fill in the status extras.
        PendingIntent.getBroadcast(app, session, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, statut)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Carries only the status code; tests add a message or a confirmation intent as extras.
     */
    private fun statut(code: Int) = Intent().putExtra(PackageInstaller.EXTRA_STATUS, code)

    @Test
    fun `installApk verifie le fichier, son autorisation et son empreinte avant d'installer`() {
        assertEquals("missing", installer("/nulle/part.apk", "", false))
        // A missing path and a directory both answer missing, before the empty hash is even
        // considered.
        assertEquals("missing", installer(app.cacheDir.path, "", false))
        val (fichier, empreinte) = apk()
        // The file and hash are right, but the install permission is still off from lancer.
        assertEquals("not_allowed", installer(fichier.path, empreinte, false))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Sixty-four zeros form a well-formed hash that does not match, and the file is deleted
        // afterwards.
        assertEquals("checksum", installer(fichier.path, "0".repeat(64), false))
        assertFalse(fichier.exists())
    }

    @Test
    fun `installApk ecrit le fichier dans une session de ce paquet et la valide`() {
        val session = demarrer(interactif = false)
        val info = app.packageManager.packageInstaller.getSessionInfo(session)
        // The session is created for this app's own package.
        assertEquals(app.packageName, info?.appPackageName)
    }

    @Test
    fun `installApk rend l'erreur d'une exception`() {
        val (fichier, empreinte) = apk()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val contexte = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                throw IllegalStateException("disque plein")
        }
        // Installeur.installer is called directly with a context whose preferences throw, and the
        // answer is "error: " followed by the exception message.
        assertEquals("error: disque plein", Installeur.installer(contexte, fichier.path, empreinte, false))
    }

    @Test
    fun `le resultat note un echec, puis takeUpdateResult le rend une seule fois`() {
        val session = demarrer(interactif = false)
        livrer(session, statut(PackageInstaller.STATUS_FAILURE_ABORTED).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "refus"))
        assertEquals("failure: refus", appeler(activite, "takeUpdateResult").valeur)
        assertNull(appeler(activite, "takeUpdateResult").valeur)
        livrer(session, statut(PackageInstaller.STATUS_FAILURE))
        // The status message follows "failure: "; without one the text is "inconnue", and once
        // read the result is null.
        assertEquals("failure: inconnue", appeler(activite, "takeUpdateResult").valeur)
    }

    @Test
    fun `une confirmation requise ouvre l'ecran en interactif, sinon la notification`() {
        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        val attente = statut(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirmation)
        // Sans écran de confirmation, rien n'est noté.
        livrer(demarrer(interactif = true), statut(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertNull(appeler(activite, "takeUpdateResult").valeur)

        livrer(demarrer(interactif = true), attente)
        assertEquals("pending_user", appeler(activite, "takeUpdateResult").valeur)
        // The confirmation screen is started as a new task, and no notification 889 is posted.
        val ecran = shadowOf(app).nextStartedActivity
        assertEquals(confirmation.action, ecran.action)
        assertTrue(ecran.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertNull(notifications.getNotification(889))

        // L'écran ne peut pas s'ouvrir : repli sur la notification.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, starting an intent no activity resolves fails, and the test
        // expects notification 889 instead.
        livrer(demarrer(interactif = true), attente)
        assertNotNull(notifications.getNotification(889))

        gestionnaire.cancelAll()
        livrer(demarrer(interactif = false), attente)
        // A non-interactive install never opens the screen, only the notification.
        assertNull(shadowOf(app).nextStartedActivity)
        assertNotNull(notifications.getNotification(889))
    }

    @Test
    fun `apres une installation interactive reussie, la notification a jour remplace la confirmation`() {
        shadowOf(app).checkActivities(true)
        val session = demarrer(interactif = true)
        livrer(session, statut(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, Intent("confirmer")))
        assertNotNull(notifications.getNotification(889))
        assertEquals("pending_user", appeler(activite, "takeUpdateResult").valeur)

        livrer(session, statut(PackageInstaller.STATUS_SUCCESS))
        assertNull(notifications.getNotification(889))
        val aJour = notifications.getNotification(890)
        // Success on the same session replaces 889 with 890, whose text carries the version, and
        // leaves no result to take.
        assertEquals("Version 1.0.0 : touchez pour l'ouvrir", shadowOf(aJour).contentText)
        assertNull(appeler(activite, "takeUpdateResult").valeur)

        gestionnaire.cancelAll()
        livrer(session, statut(PackageInstaller.STATUS_SUCCESS))
        livrer(demarrer(interactif = false), statut(PackageInstaller.STATUS_SUCCESS))
        // After clearing, neither a repeated success on that session nor a success on a
        // non-interactive session posts a notification.
        assertEquals(0, notifications.size())
    }

    @Test
    fun `updateSupport et openInstallSettings`() {
        @Suppress("UNCHECKED_CAST")
        val support = appeler(activite, "updateSupport").valeur as Map<String, Any>
        assertEquals(android.os.Build.SUPPORTED_ABIS.toList(), support["abis"])
        assertEquals(false, support["can_install"])
        // abis mirrors Build.SUPPORTED_ABIS, can_install follows the permission, and silent is
        // true here.
        assertEquals(true, support["silent"])
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, (appeler(activite, "updateSupport").valeur as Map<*, *>)["can_install"])

        assertTrue(appeler(activite, "openInstallSettings").recue)
        val ecran = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ecran.action)
        assertEquals("package:com.talsatra.mydreeba", ecran.dataString)
        // openInstallSettings answers and opens the unknown-sources settings for this package as a
        // new task.
        assertTrue(ecran.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
