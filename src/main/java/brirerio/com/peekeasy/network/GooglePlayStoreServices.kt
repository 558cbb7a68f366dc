/*
 * Declares a POST revoking a subscription purchase token, relative to the Retrofit base URL.
 */
package brirerio.com.peekeasy.network

import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface GooglePlayStoreServices{


    /**
     * Retrofit percent-encodes each path value, so a token cannot add segments.
     */
    @POST("{packageName}/purchases/subscriptions/{subscriptionId}/tokens/{token}:revoke?key=YOUR_API_KEY")
    @Headers("Accept: application/json","Authorization: Bearer YOUR_CLIENT_ID")
    fun setSubscritionCancel(
         @Path("packageName") packageName: String,
        @Path("subscriptionId") subscriptionId: String,@Path("token") token:String):Call<JSONObject>

}
