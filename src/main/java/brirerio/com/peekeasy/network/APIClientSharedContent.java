package brirerio.com.peekeasy.network;

import retrofit2.Retrofit;

/**
 * Retrofit for APIInterfaceSharedContent, on the same crawler base URL as APIClient.
 */
public class APIClientSharedContent {

    public static Retrofit getClient() {
        return new APIClient().getClient();
    }
}
