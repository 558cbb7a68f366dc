/*
 * Declares GET calls whose address is passed per call; an absolute @Url ignores the base URL, a
 * relative one resolves against it.
 */
package brirerio.com.peekeasy.network

import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url
import brirerio.com.peekeasy.model.CrawledData

interface WebService{

    @GET
    fun getJsonData(@Url url: String): Call<JSONObject>

    @GET
    fun getCrawledData(@Url url: String): Call<CrawledData>

    @GET
    fun getStringData(@Url url: String): Call<String>
}
