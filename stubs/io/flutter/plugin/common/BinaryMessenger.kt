// Stand-in for the Flutter engine (no registry here serves it): one end of the messenger between
// Android and Dart, passing method calls and their results in one process instead of encoded bytes.
package io.flutter.plugin.common

class BinaryMessenger {
    internal lateinit var otherEnd: BinaryMessenger
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** With no handler at the other end the caller gets notImplemented, as in Flutter. */
    internal fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        val handler = otherEnd.handlers[channel]
        if (handler == null) {
            callback?.notImplemented()
            return
        }
        val result = callback ?: object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            // Flutter answers a handler's exception with the error "error" and its message.
            result.error("error", e.message, null)
        }
    }
}
