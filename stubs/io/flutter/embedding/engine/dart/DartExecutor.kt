// Stand-in for the Flutter engine (no registry here serves it): no Dart VM, so Dart's side is
// whatever code holds dartMessenger (the start example, the tests), in the same process.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    /** Android's end, where the app's MethodChannels sit. */
    val binaryMessenger = BinaryMessenger()

    /** Dart's end: a call sent on it reaches the handler set on the same channel at Android's end. */
    val dartMessenger = BinaryMessenger()

    init {
        binaryMessenger.otherEnd = dartMessenger
        dartMessenger.otherEnd = binaryMessenger
    }
}
