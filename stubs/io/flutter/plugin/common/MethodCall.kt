// Stand-in for the Flutter engine (no registry here serves it): a method name and its arguments,
// a map as Dart sends it.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}
