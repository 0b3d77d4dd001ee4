package com.example.peidafeng_app_flutter

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class VinPlugin:FlutterPlugin {
    private val TAG : String = "pdf"
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        TODO("Not yet implemented")
        // Unreachable until the TODO above is removed
        val channel = MethodChannel(binding.binaryMessenger, "vin")
        // The channel name "vin" must match the one used on the Dart side, or calls never reach
        // this handler.
        channel.setMethodCallHandler { call, result ->
            Log.d(TAG, "++++++++++++++method：${call.method}")
            when (call.method) {
                "showVinAlbum" -> {
                    showVinAlbum(binding.applicationContext, result)
                }
                else -> {
                    // Any other method name is answered with notImplemented, which the Dart caller
                    // receives as a MissingPluginException.
                    result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        TODO("Not yet implemented")
    }

    private fun showVinAlbum(context: Context, result: MethodChannel.Result) {
    }

}
