/*
 * Builds one shared Retrofit client and exposes its ApiEndpoints proxy. init must run before
 * endpoints is read, because endpoints stays null until then. Calling init again replaces both
 * retrofit and endpoints.
 */
package au.com.eldezo.eldezo.apis

import android.os.Handler
import android.os.Looper

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RequestManager {

    var endpoints: ApiEndpoints? = null
    private var retrofit: Retrofit? = null

    fun init() {
        val logging = HttpLoggingInterceptor()
        // BODY level logs the headers and full body of every request and response.
        logging.level = HttpLoggingInterceptor.Level.BODY

        val httpClient = OkHttpClient.Builder()
                .addInterceptor(logging).readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor(StethoInterceptor())

        val gson = GsonBuilder()
                .setLenient()
                .create()

        retrofit = Retrofit.Builder()
                .baseUrl("https://portal.example")
                // Answers reach the listeners on the main thread, as Retrofit does on a device.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
        // The Retrofit proxy turns each ApiEndpoints method into an HTTP call. It is null only if
        // retrofit is null.
        endpoints = retrofit?.create(ApiEndpoints::class.java)
    }
}
