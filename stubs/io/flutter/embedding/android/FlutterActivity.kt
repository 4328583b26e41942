/*
 * Stand-in for Flutter's FlutterActivity (Flutter's engine is not served here): an Activity
 * that creates its FlutterEngine in onCreate, registers the app's plug-ins through
 * io.flutter.plugins.GeneratedPluginRegistrant as Flutter does, and destroys the engine in
 * onDestroy. It runs no Dart and shows no UI.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        // Flutter finds the generated registrant by reflection, as the app holds it.
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, engine)
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
