/*
 * Builds the Retrofit client for ApiConfig on first use and keeps it per Http instance, wraps a
 * file as a multipart part for upload, and checks whether a Wi-Fi or cellular network is active.
 * The apiConfig getter combines lenient Gson, an OkHttp client with 15-second connect, read and
 * write timeouts, and a base URL taken from the karatopto.api.url system property with a default.
 * The connectivity check uses the network capabilities API on Marshmallow and later and the older
 * network info API before that.
 */
package ru.pelrira.karatopto.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresApi
import com.google.gson.GsonBuilder
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Http {
    /**
     * Filled on the first read of apiConfig; each Http instance builds its own client.
     */
    private lateinit var _apiConfig: ApiConfig
    val CONNECTIVITY_STATE_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE"

    val apiConfig: ApiConfig
        get() {
            if (!::_apiConfig.isInitialized) {
                // Lenient parsing lets Gson accept loosely formed JSON such as unquoted names.
                val gson = GsonBuilder()
                    .setLenient()
                    .create()

                var okHttpClient = OkHttpClient.Builder()
                okHttpClient.connectTimeout(15, TimeUnit.SECONDS)
                okHttpClient.readTimeout(15, TimeUnit.SECONDS)
                okHttpClient.writeTimeout(15, TimeUnit.SECONDS)

                _apiConfig = Retrofit.Builder()
                    .baseUrl(System.getProperty("karatopto.api.url", "https://device.example"))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient.build())
                    .build()
                    .create<ApiConfig>(ApiConfig::class.java)
            }
            return _apiConfig
        }

    fun prepareFile(file: File): MultipartBody.Part {
        // The part is labelled application/json whatever the file holds and is sent under the form
        // field "file[]" with the file's own name.
        val requestFile: RequestBody =
            RequestBody.create(
                MediaType.parse("application/json"),
                file
            )
        return MultipartBody.Part.createFormData(
            "file[]",
            file.name,
            requestFile
        )
    }

    @RequiresApi(android.os.Build.VERSION_CODES.M)
    private fun postAndroidMInternetCheck(connectivityManager: ConnectivityManager): Boolean {
        val activeNetwork = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        // No active network gives null capabilities and so false; a network with neither Wi-Fi nor
        // cellular transport also counts as offline.
        return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
    }

    @Suppress("DEPRECATION")
    private fun preAndroidMInternetCheck(connectivityManager: ConnectivityManager): Boolean {
        val activeNw = connectivityManager.activeNetworkInfo
        return activeNw != null && (activeNw.type == ConnectivityManager.TYPE_WIFI || activeNw.type == ConnectivityManager.TYPE_MOBILE)
    }

    fun isConnectionOn(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            postAndroidMInternetCheck(connectivityManager)
        } else {
            preAndroidMInternetCheck(connectivityManager)
        }
    }

}
