/*
 * Tests SystemEventReceiver as the plug-in uses it: a system broadcast is queued, announced with a
 * systemEvent call to each attached channel, and handed back once through takePendingEvents. The
 * handler set in moteur keeps each systemEvent Result unanswered, so a test decides when and how
 * the Dart side replies. This lets the shutdown wait be driven step by step.
 */
package com.talsatra.mydreeba_device

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Looper
import com.talsatra.mydreeba.MainActivity
import com.talsatra.mydreeba.appeler
import com.talsatra.mydreeba.canal
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EvenementsSystemeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Les réponses aux `systemEvent`, que le côté Dart donne plus tard. */
    private val annonces = mutableListOf<MethodChannel.Result>()

    @Before
    fun preparer() {
        // L'objet ne s'enregistre qu'une fois par processus, et Robolectric donne à chaque test
        // une nouvelle application : il peut s'enregistrer de nouveau, sans moteur d'un autre test.
        SystemEventReceiver::class.java.getDeclaredField("registered")
            .apply { isAccessible = true }
            .setBoolean(null, false)
        // Without this, channels of engines from earlier tests would also receive the
        // announcements counted here.
        SystemEventReceiver.channels.clear()
    }

    /**
     * Launches an activity whose Dart end only stores each systemEvent Result.
     */
    private fun moteur() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activite ->
        canal(activite).setMethodCallHandler { appel, reponse ->
            assertEquals("systemEvent", appel.method)
            annonces.add(reponse)
        }
    }

    private fun diffuser(intent: Intent) {
        app.sendBroadcast(intent)
        // Receivers run on the main looper, so it is drained before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `le mode avion est consigne, annonce, puis rendu une fois par takePendingEvents`() {
        val activite = moteur()
        val avant = System.currentTimeMillis()
        diffuser(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true))
        assertEquals(1, annonces.size)
        val evenement = (appeler(activite, "takePendingEvents").valeur as List<*>).single() as Map<*, *>
        assertEquals("airplane_mode_on", evenement["type"])
        // The event time is read during delivery, so it lies between the two clock readings.
        assertTrue(evenement["at_ms"] as Long in avant..System.currentTimeMillis())
        // A second take returns an empty list, so the first take emptied the queue.
        assertEquals(emptyList<Any>(), appeler(activite, "takePendingEvents").valeur)
    }

    @Test
    fun `la file garde les 200 plus recents et ignore les autres actions`() {
        // Registered with no engine attached, so only the queue is checked here.
        SystemEventReceiver.register(app)
        diffuser(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true))
        repeat(199) { diffuser(Intent("android.intent.action.QUICKBOOT_POWEROFF")) }
        diffuser(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        SystemEventReceiver.onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        val types = SystemEventReceiver.takePending(app).map { it["type"] }
        // 1 + 199 + 1 = 201 events against a limit of 200, so the first airplane_mode_on is
        // dropped. The stateless airplane intent gives airplane_mode_off, and SCREEN_ON, passed
        // straight to onReceive, adds nothing.
        assertEquals(List(199) { "phone_shutdown" } + "airplane_mode_off", types)
    }

    @Test
    fun `a l'extinction la receptrice attend un succes, l'echec de tous, ou 8 s`() {
        moteur()
        // Two engines, so each shutdown is announced twice.
        moteur()
        fun eteindre(): BroadcastReceiver.PendingResult {
            annonces.clear()
            diffuser(Intent(Intent.ACTION_SHUTDOWN))
            assertEquals(2, annonces.size)
            // The PendingResult the receiver took for this broadcast shows when it has finished.
            return shadowOf(SystemEventReceiver).originalPendingResult
        }
        fun fini(attente: BroadcastReceiver.PendingResult) =
            Shadow.extract<ShadowBroadcastPendingResult>(attente).future.isDone

        val echecs = eteindre()
        annonces[0].error("ERREUR", null, null)
        assertFalse(fini(echecs))
        annonces[1].notImplemented()
        // One error keeps the broadcast open; it finishes only once the second call fails too,
        // with notImplemented counting as a failure.
        assertTrue(fini(echecs))

        val succes = eteindre()
        // One success is enough, even while the first announcement is still unanswered.
        annonces[1].success(null)
        assertTrue(fini(succes))

        val silence = eteindre()
        shadowOf(Looper.getMainLooper()).idleFor(7_999, TimeUnit.MILLISECONDS)
        assertFalse(fini(silence))
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS)
        // With no answer at all, the broadcast finishes at exactly 8000 ms.
        assertTrue(fini(silence))
    }
}
