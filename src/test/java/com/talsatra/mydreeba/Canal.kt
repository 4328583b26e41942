/*
 * Le côté Dart des tests et de l'exemple : un appel sur `mydreeba/device`, par le bout Dart du
 * moteur de l'activité, puis la boucle principale tourne jusqu'à la réponse.
 */
package com.talsatra.mydreeba

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Ce que le côté Dart reçoit en retour d'un appel. */
class Reponse : MethodChannel.Result {
    @Volatile
    var recue = false
    var valeur: Any? = null
    var texte = ""

    override fun success(result: Any?) {
        valeur = result
        texte = "$result"
        recue = true
    }

    override fun error(code: String, message: String?, details: Any?) {
        texte = "error $code: $message"
        recue = true
    }

    override fun notImplemented() {
        texte = "notImplemented"
        recue = true
    }
}

fun canal(activite: MainActivity) = MethodChannel(activite.flutterEngine!!.dartSide, "mydreeba/device")

/** Appelle [methode] et laisse la boucle principale avancer par pas de 100 ms (60 s au plus). */
fun appeler(activite: MainActivity, methode: String, args: Map<String, Any?>? = null): Reponse {
    val reponse = Reponse()
    canal(activite).invokeMethod(methode, args, reponse)
    var pas = 0
    while (!reponse.recue && pas++ < 600) {
        // Laisse le temps aux threads de fond (installApk) de poster leur réponse.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
    }
    return reponse
}
