/*
 * Declares the Retrofit endpoints for token refresh, user type lookup and notification
 * registration; DataProvider builds one proxy per host from it, and each method returns a Call
 * that runs only once executed or enqueued.
 */
package tw.wellatix.supersell.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;

import tw.wellatix.supersell.api.request.RequestRegister;
import tw.wellatix.supersell.api.request.RequestToken;
import tw.wellatix.supersell.api.response.ResponseToken;
import tw.wellatix.supersell.api.response.ResponseType;

public interface API {

    @POST("/auth/refreshToken")
    Call<ResponseToken> getRefreshToken(@Body RequestToken data);

    @GET("/user/my-extra-info")
    Call<ResponseType> getType(@Header("Authorization") String accessKey);

    @POST("/notification/registration")
    Call<Void> registerNotification(@Header("Authorization") String accessKey, @Body RequestRegister data);

    @HTTP(method = "DELETE", path = "/notification/registration", hasBody = true)
    Call<Void> unregisterNotification(@Header("Authorization") String accessKey, @Body RequestRegister data);
}
