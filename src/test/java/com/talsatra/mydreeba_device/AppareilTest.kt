/*
 * Drives the plug-in's device queries through the channel of a launched MainActivity: airplane
 * mode and uptime, battery temperature from the sticky battery broadcast, and one-shot position
 * requests. Robolectric shadows supply the settings, clock, broadcasts and LocationManager, and
 * each test changes their state between calls to see the answer follow. Position requests are sent
 * directly and the main looper is pumped by hand, so the test decides when locations and the
 * timeout arrive.
 */
package com.talsatra.mydreeba_device

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.talsatra.mydreeba.MainActivity
import com.talsatra.mydreeba.Reponse
import com.talsatra.mydreeba.appeler
import com.talsatra.mydreeba.canal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppareilTest {
    private lateinit var activite: MainActivity
    /**
     * Read on each access, so it always gives the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the application's LocationManager, used to switch providers on and off and to
     * inject locations.
     */
    private val localisation get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun lancer() {
        activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun `isAirplaneModeOn lit le reglage global et uptimeMs le temps depuis le demarrage`() {
        assertEquals(false, appeler(activite, "isAirplaneModeOn").valeur)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        assertEquals(true, appeler(activite, "isAirplaneModeOn").valeur)
        // Le sommeil profond fait avancer elapsedRealtime, pas uptimeMillis.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1))
        // The expected value is elapsedRealtime after one hour of simulated sleep, so the answer
        // must count time spent asleep.
        assertEquals(SystemClock.elapsedRealtime(), appeler(activite, "uptimeMs").valeur)
    }

    @Test
    fun `batteryTemperature convertit les dixiemes de degre, nulle sans le champ`() {
        // No battery broadcast is sticky yet, so the expected answer is null.
        assertNull(appeler(activite, "batteryTemperature").valeur)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 325))
        // The extra is in tenths of a degree: 325 becomes 32.5.
        assertEquals(32.5, appeler(activite, "batteryTemperature").valeur)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80))
        // The newer sticky intent replaces the old one and carries no temperature, so the answer
        // goes back to null instead of keeping 32.5.
        assertNull(appeler(activite, "batteryTemperature").valeur)
    }

    /**
     * Altitude, speed and bearing are left unset, so their map entries are expected to be null.
     */
    private fun position(fournisseur: String) = Location(fournisseur).apply {
        latitude = 48.85
        longitude = 2.35
        time = 1_700_000_000_000
        accuracy = 5f
    }

    @Test
    fun `currentPosition rend la position du GPS en carte`() {
        localisation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val reponse = Reponse()
        // Sent without appeler, so nothing runs on the looper before the locations below are
        // injected.
        canal(activite).invokeMethod("currentPosition", mapOf("timeoutMs" to 5000), reponse)
        localisation.simulateLocation(position(LocationManager.NETWORK_PROVIDER))
        // The network location comes first with latitude 48.85 and the GPS one second with 45.76;
        // expecting 45.76 shows the answer carries the GPS location.
        localisation.simulateLocation(position(LocationManager.GPS_PROVIDER).apply { latitude = 45.76 })
        shadowOf(Looper.getMainLooper()).idle()
        val carte = reponse.valeur as Map<*, *>
        assertEquals(45.76, carte["latitude"])
        assertEquals(2.35, carte["longitude"])
        assertEquals(1_700_000_000_000, carte["time_ms"])
        // The accuracy 5f set above comes back as the Double 5.0.
        assertEquals(5.0, carte["accuracy"])
        assertNull(carte["altitude"])
        assertNull(carte["speed"])
        assertNull(carte["bearing"])
        assertEquals(false, carte["is_mock"])
    }

    @Test
    fun `currentPosition rend null sans fournisseur, ou au bout du delai, une seule fois`() {
        localisation.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        localisation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val sansFournisseur = Reponse()
        canal(activite).invokeMethod("currentPosition", mapOf("timeoutMs" to 5000), sansFournisseur)
        assertTrue(sansFournisseur.recue)
        // With both providers off, the null answer arrives at once, with no looper pumping.
        assertNull(sansFournisseur.valeur)

        localisation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val reponse = Reponse()
        canal(activite).invokeMethod("currentPosition", mapOf("timeoutMs" to 5000), reponse)
        // At 4999 ms of the 5000 ms timeout the request is still open; the next millisecond ends
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(4999, TimeUnit.MILLISECONDS)
        assertFalse(reponse.recue)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS)
        assertTrue(reponse.recue)
        localisation.simulateLocation(position(LocationManager.NETWORK_PROVIDER))
        shadowOf(Looper.getMainLooper()).idle()
        // A location arriving after the timeout must not bring a second answer, so the value stays
        // null.
        assertNull(reponse.valeur)
    }
}
