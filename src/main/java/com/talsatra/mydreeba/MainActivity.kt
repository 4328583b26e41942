/*
 * Hosts the app's Flutter UI through an otherwise empty FlutterActivity subclass.
 */
package com.talsatra.mydreeba

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
