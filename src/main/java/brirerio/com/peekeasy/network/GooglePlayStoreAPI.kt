/*
 * Builds a Retrofit instance aimed at the Android Publisher applications endpoint, with Gson
 * decoding and full-body logging; each getClient call makes a fresh OkHttp client and Retrofit.
 */
package brirerio.com.peekeasy.network

import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GooglePlayStoreAPI{

    private lateinit var retrofit: Retrofit
    private var BASE_URL = "https://androidpublisher.googleapis.com/androidpublisher/v3/applications/"

    fun getClient(): Retrofit{
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        // Keep the bearer credential out of the request log
        httpLoggingInterceptor.redactHeader("Authorization")
        val client = okhttp3.OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build()

        // The trailing slash lets relative service paths, starting with a package name, append
        // after applications/.
        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
        return retrofit
    }
}
