package com.talsatra.mydreeba_device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.CopyOnWriteArraySet

import org.json.JSONArray
import org.json.JSONObject

/**
 * Réceptrice des événements système : **extinction** du téléphone et
 * **bascule du mode avion**.
 *
 * Chaque événement est consigné dans une file durable, puis annoncé aux
 * moteurs Flutter attachés.
 */
object SystemEventReceiver : BroadcastReceiver() {

    /** Canaux attachés : un par moteur Flutter. */
    val channels = CopyOnWriteArraySet<MethodChannel>()

    /** Actions d'extinction, y compris les variantes « quickboot ». */
    private val SHUTDOWN_ACTIONS = setOf(
        Intent.ACTION_SHUTDOWN,
        "android.intent.action.QUICKBOOT_POWEROFF",
        "com.htc.intent.action.QUICKBOOT_POWEROFF",
    )

    /**
     * Checked without the lock first, then again under it, so concurrent engines register only
     * once.
     */
    @Volatile
    private var registered = false

    fun register(context: Context) {
        if (registered) return
        synchronized(this) {
            if (registered) return
            val filtre = IntentFilter()
            SHUTDOWN_ACTIONS.forEach { filtre.addAction(it) }
            filtre.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33, a runtime receiver must declare an export flag. NOT_EXPORTED still
                // receives system broadcasts.
                context.registerReceiver(
                    this, filtre, Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(this, filtre)
            }
            registered = true
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions return without recording anything.
        val type = when (intent.action) {
            in SHUTDOWN_ACTIONS -> "phone_shutdown"
            Intent.ACTION_AIRPLANE_MODE_CHANGED -> {
                // A missing "state" extra counts as off.
                if (intent.getBooleanExtra("state", false)) "airplane_mode_on"
                else "airplane_mode_off"
            }
            else -> return
        }
        // The event is recorded before it is announced, so an engine that is detached or misses
        // the call can still read it through takePending.
        record(context, type, System.currentTimeMillis())
        // À l'extinction, la réceptrice reste ouverte le temps de l'annonce.
        prevenir(if (type == "phone_shutdown") goAsync() else null)
    }

    /**
     * Pousse l'annonce vers chaque moteur attaché. Le [pending] est achevé sur
     * accusé de réception ou filet de 8 s, selon la première issue.
     */
    private fun prevenir(pending: PendingResult?) {
        // The snapshot keeps the count fixed even if engines attach or detach during the
        // announcement.
        val attaches = channels.toList()
        if (attaches.isEmpty()) {
            pending?.finish()
            return
        }
        // One success releases at once. Errors and notImplemented release only once every engine
        // has failed; for example, with 2 errors restants goes 2→1→0.
        var restants = attaches.size
        var fini = false
        val partir = {
            if (!fini) {
                fini = true
                pending?.finish()
            }
        }
        // The net ensures finish is called even if no engine answers. partir prevents a second
        // finish.
        Handler(Looper.getMainLooper())
            .postDelayed({ partir() }, ATTENTE_ENVOI_MS)
        attaches.forEach { channel ->
            channel.invokeMethod(
                "systemEvent", null,
                object : MethodChannel.Result {
                    override fun success(result: Any?) = partir()
                    override fun error(code: String, message: String?, details: Any?) {
                        if (--restants == 0) partir()
                    }
                    override fun notImplemented() {
                        if (--restants == 0) partir()
                    }
                },
            )
        }
    }

    /** Attente maximale de l'accusé de réception des moteurs. */
    private const val ATTENTE_ENVOI_MS = 8_000L

    // -- File durable dans les SharedPreferences. --

    private const val PREFS = "mydreeba_evenements_systeme"
    private const val KEY = "en_attente"

    /** Borne de la file : au-delà, le plus ancien événement est retiré. */
    private const val MAX_PENDING = 200

    /** Ajoute un événement en fin de file. */
    @Synchronized
    private fun record(context: Context, type: String, atMs: Long) {
        // Synchronized with takePending, so a read-modify-write cannot lose or duplicate events.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(prefs.getString(KEY, "[]"))
        // At 200 entries, the oldest is dropped before appending, keeping at most 200.
        if (queue.length() >= MAX_PENDING) queue.remove(0)
        // The write is synchronous because the process may end right after a shutdown broadcast.
        queue.put(JSONObject().put("type", type).put("at_ms", atMs))
        // commit : écriture synchrone.
        prefs.edit().putString(KEY, queue.toString()).commit()
    }

    /** Lit puis vide la file des événements en attente. */
    @Synchronized
    fun takePending(context: Context): List<Map<String, Any>> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(prefs.getString(KEY, "[]"))
        // The queue is cleared under the same lock as the read, so nothing recorded in between is
        // lost.
        prefs.edit().remove(KEY).commit()
        // A missing queue reads as "[]" and gives an empty list.
        return (0 until queue.length()).map {
            val evenement = queue.getJSONObject(it)
            mapOf<String, Any>(
                "type" to evenement.getString("type"),
                "at_ms" to evenement.getLong("at_ms"),
            )
        }
    }
}
