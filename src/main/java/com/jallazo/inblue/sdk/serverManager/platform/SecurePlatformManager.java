/*
 * Builds one Retrofit client whose OkHttp interceptor passes every outgoing request through sign,
 * then wraps each PlatformApi call so that a response is turned into its body or an error before
 * subscribers see it. Requests flow from the public methods to the interface, through sign on an
 * io thread, and back through checked, with operation also lifting the ETag header onto TA
 * operations. That ETag is later sent back when the status of the same operation is patched. The
 * only shared state is the authenticator, which sign uses under a lock.
 */
package com.jallazo.inblue.sdk.serverManager.platform;

import android.content.Context;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallazo.inblue.sdk.BuildConfig;
import com.jallazo.inblue.sdk.lib.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromSmartphone;
import com.jallazo.inblue.sdk.serverManager.platform.model.FinalizeDeploymentParameters;
import com.jallazo.inblue.sdk.serverManager.platform.model.FinalizeUpdateParameters;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformDiagData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformRegistrationData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncRequestData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformToken;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationReturnParameters;
import com.jallazo.inblue.sdk.service.InBlueService;
import com.jallazo.inblue.sdk.virtualkeymanager.TaOperation;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyGateway;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import app.api.PlatformApi;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client of the InBlue platform. Requests that carry the "Authorization: NULL" placeholder are
 * signed with the TA's signing secret (WsAuthenticator); every call runs on the io scheduler, as
 * the signer blocks on the TA thread. A non-2xx answer becomes an IBApiException carrying the
 * server's message.
 */
public class SecurePlatformManager {

    private static final String LOG_TAG = "IBL/SecurePlatformManager";
    /**
     * System property that overrides the environment's base URL (e.g. a local platform).
     */
    public static final String BASE_URL_PROPERTY = "inblue.platform.url";
    /**
     * Indexed by the environment's ordinal, so the order here must follow the enum's declaration
     * order.
     */
    private static final String[] BASE_URLS = {"https://dev.platform.inblue.invalid/",
            "https://vt.platform.inblue.invalid/", "https://stage.platform.inblue.invalid/",
            "https://vtnf.platform.inblue.invalid/", "https://platform.inblue.invalid/"};
    private static final String API_VERSION = "v2";
    private static final String AUTHORIZATION = "Authorization";
    /**
     * Added to every request, signed or not.
     */
    private static final String DATE_HEADER = "X-Inblue-Date";

    private final PlatformApi api;
    private final WsAuthenticator authenticator;

    /**
     * The id under which the TA records the consent and the TA operations of this installation.
     */
    public static class Session {
        /**
         * Built only by getSession, because the constructor is package-private.
         */
        private final String id;

        Session(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public SecurePlatformManager(Context context, InBlueLibEnvironment environment, VirtualKeyGateway credentials) {
        authenticator = new WsAuthenticator(credentials);
        // The system property wins when it is set; otherwise the environment's entry of BASE_URLS
        // is used.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, BASE_URLS[environment.ordinal()]);
        LogManager.i(LOG_TAG, "Platform " + environment + ": " + baseUrl);
        // Every request of this client goes through sign, so callers never add the date or
        // signature themselves.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(sign(chain.request()))).build();
        // createWithScheduler subscribes every call on the io scheduler, so the blocking signer
        // never runs on the caller's thread.
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
                .create(PlatformApi.class);
    }

    /**
     * Whether the cloud platform (and its pushes) is used.
     */
    public static boolean isSupported() {
        return BuildConfig.CONNECT_TO_CLOUD;
    }

    public String getApiVersion() {
        return API_VERSION;
    }

    public Session getSession() {
        // A new Session is made on every call, each carrying the current installation id.
        return new Session(InBlueService.getAppInstallationId());
    }

    /**
     * Dates the request and, in place of the placeholder, adds the signature; signed requests
     * always carry an Accept header, which the platform wants signed.
     */
    private Request sign(Request request) throws IOException {
        Request.Builder builder = request.newBuilder().header(DATE_HEADER, format("yyyyMMdd'T'HHmmss'Z'", new Date()));
        // Requests without the placeholder are sent with the date only and are never signed.
        if (request.header(AUTHORIZATION) == null) {
            return builder.build();
        }
        // The placeholder is removed first so that it is not part of what gets signed.
        builder.removeHeader(AUTHORIZATION);
        // Added before signing so that the signed request and the sent request have the same
        // Accept value.
        if (request.header("Accept") == null) {
            builder.header("Accept", "application/json");
        }
        Request unsigned = builder.build();
        // Calls can arrive on several io threads at once; the lock lets only one of them use the
        // authenticator at a time.
        synchronized (authenticator) {
            // The signature is computed over the dated request that has no Authorization header,
            // and the sent request differs from it only by the header added here.
            return unsigned.newBuilder().header(AUTHORIZATION, authenticator.buildAuthorizationHeader(unsigned)).build();
        }
    }

    /**
     * The body of a 2xx answer (null when it has none), else an IBApiException from the error
     * body {"code", "message", "date"}.
     */
    private static <T> T checked(Response<T> response) throws IOException, IBApiException {
        if (response.isSuccessful()) {
            return response.body();
        }
        // A missing error body is treated as empty text.
        String text = response.errorBody() != null ? response.errorBody().string() : "";
        String code = null, message = text, date = null;
        try {
            // Example: a 404 with body {"code":"X","message":"m"} ends as IBApiException(404, "X",
            // "m", null, null). An empty or non-JSON body makes getAsJsonObject throw, so code and
            // date stay null and message stays the raw text. A failure part-way keeps the values
            // read before it.
            JsonObject error = JsonParser.parseString(text).getAsJsonObject();
            code = error.has("code") ? error.get("code").getAsString() : null;
            message = error.has("message") ? error.get("message").getAsString() : text;
            date = error.has("date") ? error.get("date").getAsString() : null;
        } catch (RuntimeException e) {
            // Not a JSON error body: the text is the message.
        }
        LogManager.e(LOG_TAG, "Platform error " + response.code() + ": " + message);
        throw new IBApiException(response.code(), code, message, date, null);
    }

    private static <T> Observable<T> body(Observable<Response<T>> call) {
        // An IBApiException or IOException thrown in checked reaches subscribers as onError.
        return call.map(SecurePlatformManager::checked);
    }

    private static Observable<TaOperationFromPlatform> operation(Observable<Response<TaOperationFromPlatform>> call) {
        return call.map(response -> {
            TaOperationFromPlatform operation = checked(response);
            // A 2xx answer with no body still yields an operation, so the ETag can be attached and
            // callers get an empty operation instead of null.
            if (operation == null) {
                operation = new TaOperationFromPlatform();
            }
            // The ETag is kept on the object and is later passed back with the operation's id when
            // its status is patched.
            operation.setEtag(response.headers().get("ETag"));
            return operation;
        });
    }

    /**
     * The date in UTC with the pattern; null for no date.
     */
    private static String format(String pattern, Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe and
        // calls run on several io threads. Locale.US keeps the digits ASCII on every device
        // locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String format(Date date) {
        // ISO-8601 in UTC with milliseconds; a null date stays null in the request body.
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", date);
    }

    public Observable<ConsentFromPlatform> requestConsent() {
        // The consent is asked for by this installation's id, not by the platform token.
        return body(api.fetchNewConsent(InBlueService.getAppInstallationId()));
    }

    public Observable<TaOperationFromPlatform> finalizeDeployment(PlatformToken token, int taDeploymentCode, Date consentRequestTs,
                                                                  Date taInstallationBeginTs, Date taDownloadEndTs, Date taInstallationEndTs,
                                                                  boolean taDeploymentRequestPushUsed, boolean taDeploymentAuthorizationPushUsed) {
        // The deployment code is sent as a decimal string, so 3 becomes "3". The token must be
        // non-null because its value is read here.
        return operation(api.finalizeDeployment(new FinalizeDeploymentParameters(token.getToken(), String.valueOf(taDeploymentCode), null,
                new FinalizeDeploymentParameters.MonitoringInfo(format(consentRequestTs), format(taInstallationBeginTs), format(taDownloadEndTs),
                        format(taInstallationEndTs), taDeploymentRequestPushUsed, taDeploymentAuthorizationPushUsed))));
    }

    public Observable<TaOperationFromPlatform> finalizeUpdate(int taDeploymentCode, Date consentRequestTs, Date taInstallationBeginTs,
                                                              Date taDownloadEndTs, Date taInstallationEndTs) {
        // The update is identified by the installation id; unlike finalizeDeployment, it sends no
        // platform token and no push-usage flags.
        return operation(api.finalizeUpdate(InBlueService.getAppInstallationId(), new FinalizeUpdateParameters(String.valueOf(taDeploymentCode),
                new FinalizeUpdateParameters.MonitoringInfo(format(consentRequestTs), format(taInstallationBeginTs), format(taDownloadEndTs),
                        format(taInstallationEndTs)))));
    }

    /**
     * Reports the TA result of one operation; emits true when more operations are queued.
     */
    public Observable<Boolean> sendTaOperationStatus(Pair<TaOperation, Integer> request) {
        // request.second is the TA return code; the etag of request.first is sent back with its
        // id.
        return body(api.patchTaOperation(request.first.getId(), new TaOperationReturnParameters(request.second), request.first.getEtag()))
                .map(result -> result.hasNext());
    }

    public Observable<ConsentFromSmartphone> sendRegistration(PlatformRegistrationData data) {
        return body(api.provideGtoData(data));
    }

    /**
     * The head of the TA operation FIFO; an empty operation (no id, no DGI message) when it is empty.
     */
    public Observable<TaOperationFromPlatform> getNextTaOperation() {
        return operation(api.fetchFifoOperation(InBlueService.getAppInstallationId()));
    }

    public Observable<Boolean> sendDiagData(PlatformDiagData data) {
        // The 2xx body is discarded; success emits true, and a failure emits an error rather than
        // false.
        return api.sendRemoteDiag(InBlueService.getAppInstallationId(), data).map(response -> {
            checked(response);
            return true;
        });
    }

    public Observable<String> requestSyncVal(PlatformSyncRequestData data) {
        // Only the syncVal string of the answer is passed on.
        return body(api.synchronizeEcus(data)).map(result -> result.getSyncVal());
    }
}
