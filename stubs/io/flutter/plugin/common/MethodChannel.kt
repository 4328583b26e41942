/*
 * Stand-in for Flutter's MethodChannel (Flutter's engine is not served here): a named channel
 * over a BinaryMessenger end, used alike by the plug-in and by what plays the Dart side.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(code: String, message: String?, details: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?, callback: Result) =
        messenger.send(name, MethodCall(method, arguments), callback)
}
