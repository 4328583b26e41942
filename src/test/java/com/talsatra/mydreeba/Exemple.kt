/*
 * L'exemple : Android lance MainActivity sous Robolectric, puis l'exemple joue le côté Dart. Il
 * lit le fichier nommé par -Dappels, un appel par ligne : un nom de méthode, suivi ou non d'un
 * objet JSON d'arguments. Il envoie chaque appel sur `mydreeba/device` et affiche la réponse,
 * `notImplemented` ou l'erreur, ainsi que chaque `systemEvent` reçu.
 *
 *   mvn -q test -Dtest=Exemple -Dappels=src/test/java/com/talsatra/mydreeba/appels.txt
 */
package com.talsatra.mydreeba

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Exemple {
    @Test
    fun jouer() {
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        canal(activite).setMethodCallHandler { appel, reponse ->
            if (appel.method == "systemEvent") {
                println("systemEvent")
                reponse.success(null)
            } else {
                reponse.notImplemented()
            }
        }
        File(System.getProperty("appels")).readLines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { ligne ->
            val methode = ligne.substringBefore(' ')
            val json = ligne.substringAfter(' ', "")
            val args = if (json.isEmpty()) null else JSONObject(json).let { objet ->
                objet.keys().asSequence().associateWith { cle -> objet.get(cle).takeIf { it != JSONObject.NULL } }
            }
            println("$methode -> ${appeler(activite, methode, args).texte}")
        }
    }
}
