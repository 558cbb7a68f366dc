/*
 * Builds a Retrofit instance over an OkHttp client that logs full requests and responses and
 * decodes bodies with Gson; each getClient call rebuilds both.
 */
package brirerio.com.peekeasy.network

import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class APIClient {

    private lateinit var retrofit: Retrofit
    /**
     * Read once per instance; Retrofit rejects a base URL whose path lacks a trailing slash.
     */
    private var BASE_URL = System.getProperty("peekeasy.crawlerUrl", "https://app-staging.example/share/")

    fun getClient(): Retrofit {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        val client = okhttp3.OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build()

        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
        return retrofit
    }
}
