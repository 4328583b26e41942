/*
 * Checks that launching MainActivity attaches the plug-in to its engine and that destroying the
 * activity detaches it, by counting SystemEventReceiver.channels and by calling methods from the
 * Dart end of the channel before and after.
 */
package com.talsatra.mydreeba

import com.talsatra.mydreeba_device.SystemEventReceiver
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemarrageTest {
    /**
     * No looper pumping here, so this helper only suits methods that answer at once; the messenger
     * runs the handler in the caller's thread.
     */
    private fun appel(canal: MethodChannel, methode: String) =
        Reponse().also { canal.invokeMethod(methode, null, it) }.texte

    @Test
    fun `MainActivity attache le greffon a son moteur, et sa destruction le detache`() {
        // Cleared first so that the single channel counted below is this activity's own.
        SystemEventReceiver.channels.clear()
        val controleur = Robolectric.buildActivity(MainActivity::class.java).setup()
        val canal = canal(controleur.get())
        assertEquals(1, SystemEventReceiver.channels.size)
        assertEquals("false", appel(canal, "isAirplaneModeOn"))
        assertEquals("notImplemented", appel(canal, "inconnue"))

        controleur.destroy()
        assertTrue(SystemEventReceiver.channels.isEmpty())
        // After destroy no handler is left for the channel, so even a known method answers
        // notImplemented.
        assertEquals("notImplemented", appel(canal, "isAirplaneModeOn"))
    }
}
