package velvitro.reader.logIn.model.network;

import java.util.List;

import velvitro.reader.logIn.model.network.data.ActivationDevice;
import velvitro.reader.logIn.model.network.data.DeviceActivationItem;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Retrofit endpoints for registering a device against a library and listing a user's activations;
 * each call returns a deferred Observable result.
 */
public interface LibraryActivationNetworkDevice {

    /**
     * Post function to register device
     */
    @POST("activations")
    Observable<ActivationDevice> postRegistrationDevice(@Body ActivationDevice registerDevice);

    /**
     * PUT function to update device
     */
    @PUT("activations/devices/{deviceId}")
    Observable<ActivationDevice> putRegistrationDevice(@Path("deviceId") String deviceId,
                                                       @Body ActivationDevice registerDevice);

    /**
     * Get function to get the device activations of a user
     */
    @GET("activations")
    Observable<List<DeviceActivationItem>> getRegistrationDevice(@Query("clientCode") String libraryId,
                                                                 @Query("userId") String userId);

}
