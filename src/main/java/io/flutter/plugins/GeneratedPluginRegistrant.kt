/*
 * Registers the app's plug-ins with a Flutter engine, as Flutter's tool generates it.
 */
package io.flutter.plugins

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    private const val TAG = "GeneratedPluginRegistrant"

    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        try {
            flutterEngine.plugins.add(com.talsatra.mydreeba_device.MydreebaDevicePlugin())
        } catch (e: Exception) {
            Log.e(TAG, "Error registering plugin mydreeba_device, com.talsatra.mydreeba_device.MydreebaDevicePlugin", e)
        }
    }
}
