/*
 * Exposes device functions to Flutter over the "mydreeba/device" method channel: APK installation
 * delegated to Installeur, the airplane-mode setting, uptime, the queue of pending system events,
 * a one-shot current position and the battery temperature. Attaching the engine registers the
 * shared SystemEventReceiver once and adds this channel to its set, so system events are pushed to
 * every attached engine. Position requests race a timeout against either the fused provider or
 * LocationManager, and a single flag ensures that exactly one reply is sent.
 */
package com.talsatra.mydreeba_device

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MydreebaDevicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "mydreeba/device")
        channel.setMethodCallHandler(this)
        // The receiver guards itself with a flag, so a second engine attaching does not register
        // it twice.
        SystemEventReceiver.register(context)
        SystemEventReceiver.channels.add(channel)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Only this engine's channel leaves the set; the receiver itself stays registered.
        SystemEventReceiver.channels.remove(channel)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "installApk" -> {
                // Missing arguments are passed to Installeur as an empty string or false rather
                // than rejected.
                val path = call.argument<String>("path") ?: ""
                val sha256 = call.argument<String>("sha256") ?: ""
                val interactif = call.argument<Boolean>("interactive") ?: false
                // L'installation tourne hors du thread principal ; le résultat
                // revient sur le thread principal.
                val suite = Handler(Looper.getMainLooper())
                // The installation runs on a plain thread so the main thread is not blocked, and
                // the reply is posted back through the main-looper handler.
                Thread {
                    val resultat = Installeur.installer(context, path, sha256, interactif)
                    suite.post { result.success(resultat) }
                }.start()
            }
            "takeUpdateResult" -> result.success(Installeur.prendreResultat(context))
            "updateSupport" -> result.success(
                mapOf(
                    // Architectures annoncées par l'appareil.
                    "abis" to Build.SUPPORTED_ABIS.toList(),
                    "can_install" to Installeur.peutInstaller(context),
                    // Installation silencieuse à partir d'Android 12.
                    "silent" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S),
                ),
            )
            "openInstallSettings" -> {
                Installeur.ouvrirReglage(context)
                result.success(null)
            }
            "isAirplaneModeOn" -> result.success(
                Settings.Global.getInt(
                    context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0
                ) != 0,
            )
            "uptimeMs" -> result.success(SystemClock.elapsedRealtime())
            "takePendingEvents" -> result.success(SystemEventReceiver.takePending(context))
            "currentPosition" -> {
                // Accepts any Number, because Dart integers may arrive as Int or Long; the default
                // is 20000 ms.
                val delaiMs = (call.argument<Number>("timeoutMs") ?: 20000).toLong()
                currentPosition(delaiMs, result)
            }
            "batteryTemperature" -> result.success(batteryTemperature())
            else -> result.notImplemented()
        }
    }

    /**
     * Une position fraîche (`null` si aucune n'arrive avant `timeoutMs` ou en
     * cas d'échec).
     *
     * Fused Location Provider quand les services Google Play sont là,
     * `LocationManager` nu sinon. Une seule réponse est envoyée.
     */
    private fun currentPosition(timeoutMs: Long, result: MethodChannel.Result) {
        val suite = Handler(Looper.getMainLooper())
        // The timer, success and failure callbacks all run on the main thread and share this flag,
        // so only the first one reaches result.success.
        var fini = false
        // Starts as a no-op and is replaced once a request is issued, so a timeout reply also
        // cancels the pending request.
        var annuler: () -> Unit = {}
        val repondre = { loc: Location? ->
            if (!fini) {
                fini = true
                annuler()
                result.success(loc?.let(::versCarte))
            }
        }
        // Le filet : rien avant le délai → null.
        suite.postDelayed({ repondre(null) }, timeoutMs)
        // The timer is already posted, so even if the setup throws, a reply is guaranteed.
        try {
            val api = GoogleApiAvailability.getInstance()
            // Any status other than SUCCESS, such as missing or outdated Play services, falls
            // through to LocationManager.
            val ok = api.isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
            if (ok) {
                val jeton = CancellationTokenSource()
                annuler = { jeton.cancel() }
                // A max update age of 0 rejects cached fixes, and a duration equal to the timeout
                // makes the fused request stop at about the same moment as the timer.
                val requete = CurrentLocationRequest.Builder()
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                    .setMaxUpdateAgeMillis(0)
                    .setDurationMillis(timeoutMs)
                    .build()
                val client = LocationServices
                    .getFusedLocationProviderClient(context)
                client.getCurrentLocation(requete, jeton.token)
                    .addOnSuccessListener { loc -> repondre(loc) }
                    .addOnFailureListener { repondre(null) }
                // Returning here skips the LocationManager fallback below.
                return
            }
            annuler = positionAndroid(suite, repondre)
        } catch (e: Exception) {
            // Any exception, for example a missing location permission, replies null at once; fini
            // then makes the later timer a no-op.
            repondre(null)
        }
    }

    /** `LocationManager` nu : position courante (API 30+) ou mise à jour unique. */
    private fun positionAndroid(
        suite: Handler,
        repondre: (Location?) -> Unit,
    ): () -> Unit {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is preferred, and NETWORK is used only when GPS is disabled.
        val fournisseur = listOf(
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
        ).firstOrNull { lm.isProviderEnabled(it) }
        if (fournisseur == null) {
            repondre(null)
            // With no provider enabled, the reply is null at once and there is nothing to cancel.
            return {}
        }
        // On API 30+, the platform's one-shot request is used, and its callback may pass null,
        // which is forwarded as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val signal = CancellationSignal()
            lm.getCurrentLocation(
                fournisseur, signal, context.mainExecutor,
            ) { loc -> repondre(loc) }
            return { signal.cancel() }
        }
        // Before API 30, a listener receives a single update on the main looper taken from the
        // handler.
        val ecouteur = object : LocationListener {
            override fun onLocationChanged(loc: Location) = repondre(loc)
            @Deprecated("Requis avant Android 10")
            override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
        }
        @Suppress("DEPRECATION")
        lm.requestSingleUpdate(fournisseur, ecouteur, suite.looper)
        // Removing the listener lets a timeout or an exception abandon the single update still
        // pending.
        return { lm.removeUpdates(ecouteur) }
    }

    /** La carte d'une position. */
    private fun versCarte(l: Location): Map<String, Any?> = mapOf(
        "latitude" to l.latitude,
        "longitude" to l.longitude,
        "time_ms" to l.time,
        "accuracy" to if (l.hasAccuracy()) l.accuracy.toDouble() else null,
        "altitude" to if (l.hasAltitude()) l.altitude else null,
        "speed" to if (l.hasSpeed()) l.speed.toDouble() else null,
        "bearing" to if (l.hasBearing()) l.bearing.toDouble() else null,
        "is_mock" to (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) l.isMock else l.isFromMockProvider),
    )

    /**
     * La température BRUTE du champ `temperature` de l'Intent ACTION_BATTERY_CHANGED
     * (dixièmes de °C → °C). Nulle si le champ manque.
     */
    private fun batteryTemperature(): Double? {
        // Intent collant : on lit immédiatement, rien d'autre à faire avec.
        val batterie = context.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        )
        // Int.MIN_VALUE marks a missing extra; with a null receiver, registerReceiver only returns
        // the sticky intent, or null if there is none.
        val raw = batterie?.getIntExtra(
            BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE,
        )
        if (raw == null || raw == Int.MIN_VALUE) return null
        // For example, a raw value of 315 gives 31.5 °C.
        return raw / 10.0
    }

}
