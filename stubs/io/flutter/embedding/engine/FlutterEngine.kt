/*
 * Stand-in for Flutter's FlutterEngine (Flutter's engine is not served here): it runs no Dart.
 * It holds the two ends of an in-process messenger: dartExecutor, the platform end that plug-ins
 * get, and dartSide, the end that plays the Dart side. It attaches plug-ins on add and detaches
 * them on destroy.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = BinaryMessenger()
    val dartSide = BinaryMessenger()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    init {
        dartExecutor.peer = dartSide
        dartSide.peer = dartExecutor
    }

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val attaches = mutableListOf<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            attaches.add(plugin)
            plugin.onAttachedToEngine(binding)
        }

        internal fun removeAll() {
            attaches.forEach { it.onDetachedFromEngine(binding) }
            attaches.clear()
        }
    }

    fun destroy() = plugins.removeAll()
}
