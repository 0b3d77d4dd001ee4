package com.tordenix.rum.android.sdk.context

import com.tordenix.rum.android.sdk.config.RumConfig

/**
 * The SDK's context, made by the SDK's caller with its RUM configuration. The context made last is
 * the one getInstance() returns.
 */
class SdkContext(@JvmField var rumConfig: RumConfig?) {

    init {
        instance = this
    }

    fun getConfig(): RumConfig? = rumConfig

    companion object {
        @Volatile
        private var instance: SdkContext? = null

        fun getInstance(): SdkContext? = instance
    }
}
