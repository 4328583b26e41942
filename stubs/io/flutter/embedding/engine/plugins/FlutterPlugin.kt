/*
 * Stand-in for Flutter's FlutterPlugin (Flutter's engine is not served here): the engine calls
 * onAttachedToEngine when the plug-in is added and onDetachedFromEngine when it is destroyed.
 */
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
