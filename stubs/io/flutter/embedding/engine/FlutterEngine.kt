/*
 * Stand-in for the Flutter engine (not served by the registries): the engine and its Dart
 * executor, whose messenger carries the method channels.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
  val dartExecutor = DartExecutor()
}

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
