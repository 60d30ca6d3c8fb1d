package app.api;

import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromSmartphone;
import com.jallazo.inblue.sdk.serverManager.platform.model.FinalizeDeploymentParameters;
import com.jallazo.inblue.sdk.serverManager.platform.model.FinalizeUpdateParameters;
import com.jallazo.inblue.sdk.serverManager.platform.model.PatchTaOperationReturn;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformDiagData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformRegistrationData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncRequestData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncVal;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationReturnParameters;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface to access the platform endpoints.
 */
public interface PlatformApi {
    /**
     * Finalize deployment.
     *
     * @param parameters Parameters to finalize the deployment.
     * @return Observable of TaOperationFromPlatform TA operation.
     */
    @POST("v2/apps/finalizeDeployment")
    @Headers({"Content-Type: application/json", "Accept: text/html"})
    Observable<Response<TaOperationFromPlatform>> finalizeDeployment(
            @Body FinalizeDeploymentParameters parameters);

    /**
     * Fetch TA operation from platform server.
     *
     * @param appInstallationId Id of the current app.
     * @return Observable TaOperationFromPlatform parameters to fetch.
     */
    @GET("v1/taOperations/fifo")
    @Headers({"Authorization: NULL"})
    Observable<Response<TaOperationFromPlatform>> fetchFifoOperation(
            @Query("appInstallationId") String appInstallationId);

    /**
     * Fetch New Consent from platform server.
     *
     * @param appInstallationId Id of the current app.
     * @return Observable ConsentFromPlatform parameters to fetch.
     */
    @GET("/v1/apps/{appInstallationId}/newConsent")
    @Headers({"Authorization: NULL"})
    Observable<Response<ConsentFromPlatform>> fetchNewConsent(
            @Path("appInstallationId") String appInstallationId);

    /**
     * Synchronize ECUs.
     *
     * @param synchronizationRequestData Synchronization request parameters.
     * @return Observable PlatformSyncVal synchronization parameters.
     */
    @POST("v1/ecus/synchronize")
    @Headers({"Authorization: NULL", "Content-Type: application/json", "Accept: text/html"})
    Observable<Response<PlatformSyncVal>> synchronizeEcus(
            @Body PlatformSyncRequestData synchronizationRequestData);

    /**
     * Send GTO data.
     *
     * @param gtoData GTO data to send.
     * @return Observable ConsentFromSmartphone parameters return.
     */
    @POST("v1/apps/provideGtoData")
    @Headers({"Content-Type: application/json", "Accept: text/html"})
    Observable<Response<ConsentFromSmartphone>> provideGtoData(
            @Body PlatformRegistrationData gtoData);

    /**
     * Finalize update.
     *
     * @param appInstallationId ID of the current installed application.
     * @param parameters Parameters to finalize the update.
     * @return Observable of TaOperationFromPlatform TA operation.
     */
    @POST("/v1/apps/{appInstallationId}/finalizeUpdate")
    @Headers({"Authorization: NULL", "Content-Type: application/json", "Accept: text/html"})
    Observable<Response<TaOperationFromPlatform>> finalizeUpdate(
            @Path("appInstallationId") String appInstallationId,
            @Body FinalizeUpdateParameters parameters);

    /**
     * Send remote diag data to platform.
     *
     * @param appInstallationId ID of the current installed application.
     * @param remoteDiag remote diag data.
     * @return Observable of Void remote diag data.
     */
    @POST("v1/apps/remoteDiag/{appInstallationId}")
    @Headers({"Authorization: NULL", "Content-Type: application/json", "Accept: text/html"})
    Observable<Response<Void>> sendRemoteDiag(
            @Path("appInstallationId") String appInstallationId,
            @Body PlatformDiagData remoteDiag);

    /**
     * Update TA operation.
     *
     * @param operationId ID of the treated operation.
     * @param operationReturn   parameters of the answer to the operation.
     * @param version current version of the operation.
     * @return Observable PatchTaOperationReturn result of the update.
     */
    @PATCH("v1/taOperations/{taOperationId}")
    @Headers({"Authorization: NULL", "Content-Type: application/json", "Accept: text/html"})
    Observable<Response<PatchTaOperationReturn>> patchTaOperation(
            @Path("taOperationId") String operationId,
            @Body TaOperationReturnParameters operationReturn,
            @Header("If-Match") String version);
}
