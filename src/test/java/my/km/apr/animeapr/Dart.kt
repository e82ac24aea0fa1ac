package my.km.apr.animeapr

import io.flutter.plugin.common.MethodChannel

/**
 * Dart's side, for the start example and the tests: sends a call on one of the activity's channels
 * through the stand-in messenger and gives back the answer: the value, "error CODE: message" or
 * "not implemented".
 */
fun MainActivity.llamar(canal: String, metodo: String, argumentos: Map<String, Any?>? = null): Any? {
    var respuesta: Any? = null
    MethodChannel(flutterEngine!!.dartExecutor.dartMessenger, canal)
        .invokeMethod(metodo, argumentos, object : MethodChannel.Result {
            override fun success(result: Any?) { respuesta = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                respuesta = "error $errorCode: $errorMessage"
            }
            override fun notImplemented() { respuesta = "not implemented" }
        })
    return respuesta
}
