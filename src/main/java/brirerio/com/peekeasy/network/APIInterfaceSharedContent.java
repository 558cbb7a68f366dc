package brirerio.com.peekeasy.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

import brirerio.com.peekeasy.model.SharedContentData;

public interface APIInterfaceSharedContent {

    /**
     * @param withUrl specify url for share content
     * @return share content data
     */
    @GET
    Call<SharedContentData> getSharedContentData (
            @Url String withUrl);
}
