/*
 * Exposes a Flutter method channel named "vin" once the plugin is attached to an engine, and
 * dispatches each incoming call by method name. "showVinAlbum" starts VinScanActivity, and any
 * other name is answered as not implemented. The channel is kept in a field so that detaching can
 * remove its handler.
 */
package com.example.peidafeng_app_flutter

import android.content.Context
import android.content.Intent
import android.util.Log
import com.telnero.activity.VinScanActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class VinPlugin:FlutterPlugin {
    private val TAG : String = "pdf"
    private var channel: MethodChannel? = null
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(binding.binaryMessenger, "vin")
        this.channel = channel
        channel.setMethodCallHandler { call, result ->
            Log.d(TAG, "++++++++++++++method：${call.method}")
            when (call.method) {
                "showVinAlbum" -> {
                    showVinAlbum(binding.applicationContext, result)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    private fun showVinAlbum(context: Context, result: MethodChannel.Result) {
        val intent = Intent(context, VinScanActivity::class.java)
        // The application context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        // Replies at once with null after the launch, so the Dart caller gets no data from the
        // started activity through this call.
        result.success(null)
    }

}
