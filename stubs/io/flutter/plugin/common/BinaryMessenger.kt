/*
 * Stand-in for Flutter's BinaryMessenger (Flutter's engine is not served here): one end of an
 * in-process link to its peer. A method call sent from one end reaches the handler set for that
 * channel on the peer, in the caller's thread; with no handler there, the answer is
 * notImplemented. Values pass as they are, with no codec.
 */
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    internal lateinit var peer: BinaryMessenger
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = peer.handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
