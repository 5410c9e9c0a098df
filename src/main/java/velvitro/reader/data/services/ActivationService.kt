package velvitro.reader.data.services

import pj.Device
import pj.DeviceRegistration
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The first two calls share the same patron devices path; POST registers the given device and GET
 * lists every device already registered.
 */
interface ActivationService {
    @POST("/opac/api/v2/patrons/{patronId}/devices")
    suspend fun activateDevice(@Path("patronId") patronId: String, @Body device: Device): Device

    @GET("/opac/api/v2/patrons/{patronId}/devices")
    suspend fun getActivatedDevices(@Path("patronId") patronId: String): List<Device>

    /**
     * The activations of one device, on the activation paths of LibraryActivationNetworkDevice.
     */
    @GET("activations")
    suspend fun getRegistrationDevice(@Query("deviceId") deviceId: String, @Query("clientCode") context: String): List<Device>

    @PUT("activations/devices/{deviceId}")
    suspend fun putRegistrationDevice(@Path("deviceId") deviceId: String, @Body device: DeviceRegistration): Device
}
