package com.calrito.crossworx.net

import android.content.Context
import androidx.core.content.ContextCompat
import com.calrito.crossworx.data.RestProvider
import com.calrito.crossworx.util.LanguageMediator
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the Retrofit [RestProvider] for the selected language's server. The system property
 * `crossworx.api.url` (or `crossworx.api.url.<language>`) points it at another server, such as a
 * stand-in on this machine.
 */
class RestCall {
    companion object {
        private lateinit var restProvider: RestProvider

        fun init(context: Context) {
            val language = LanguageMediator.getCurrentSelectedLanguage(context)
            // Language-specific property first, then the general one, then the selected language's
            // URL.
            val url = System.getProperty("crossworx.api.url.$language")
                ?: System.getProperty("crossworx.api.url")
                ?: LanguageMediator.getApiUrl(context)
            restProvider = Retrofit.Builder()
                .baseUrl(url.trimEnd('/') + "/")
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks on the main thread, as Retrofit gives them on Android's own VM only
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .build()
                .create(RestProvider::class.java)
        }

        /**
         * Throws until init has run; a later init replaces the provider.
         */
        fun get(): RestProvider = restProvider
    }
}
