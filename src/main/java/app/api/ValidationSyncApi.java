package app.api;

import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncVal;
import com.jallazo.inblue.sdk.serverManager.platform.model.ValidationSyncRequestData;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Interface to access the platform endpoint for synchronization validation.
 */
public interface ValidationSyncApi {

    /**
     * Synchronize ECUs for validation.
     *
     * @param synchronizationRequestData Synchronization request parameters.
     * @return Observable PlatformSyncVal synchronization parameters.
     */
    @POST("v1/ecus/synchronize")
    @Headers({"Content-Type: application/json", "Accept: text/html"})
    Observable<Response<PlatformSyncVal>> synchronizeValidation(
            @Body ValidationSyncRequestData synchronizationRequestData);
}
