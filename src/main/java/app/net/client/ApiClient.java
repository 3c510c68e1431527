/*
 * Posts analytics DTOs as JSON to a web service and turns each reply, or failure, into a result
 * object. Each public API method fills a request DTO and hands it to request. Request calls
 * requestBytes and send to POST the DTO and collect the body in memory, then parses the body with
 * a shared Gson. Send reports failures as ServerException codes, and request turns those, empty
 * bodies and any other error into a new instance of the expected result class with an error code
 * set. The single instance, the Gson and the date format are static and created lazily on first
 * use.
 */
package app.net.client;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import app.http.JsonPart;

import app.net.error.ServerException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import net.melsafen.analytics.dto.ReqEvent;
import net.melsafen.analytics.dto.ReqSession;
import net.melsafen.analytics.dto.SonSession;
import net.melsafen.jhub.json.SonSuccess;

/**
 * Sends analytics requests to the web service and maps the responses
 * (or failures) to result objects carrying an error code.
 */
public class ApiClient {

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static ApiClient instance;
    /**
     * Built once by getGson with the Date adapters and reused for both parsing and serializing.
     */
    private static Gson gson;
    /**
     * Shared by both Date adapters, so dates are read and written in one format.
     */
    private static SimpleDateFormat dateFormat;

    /**
     * Private, so getInstance is the only way to obtain a client.
     */
    private ApiClient() {

    }

    public static ApiClient getInstance() {
        if(instance == null) {
            instance = new ApiClient();
        }

        return instance;
    }

    /**
     * outClass is used twice: as the Gson target for a non-empty body, and, on any failure,
     * instantiated through its no-arg constructor and cast to SonSuccess so an error code can be
     * set. Code 99 marks an empty body or an unexpected error. A ServerException passes its own
     * code through, for example 461, 460, an HTTP status, or 98.
     */
    private Object request(String url, String service, Object inObject, Class outClass, String accountId) {
        byte[] responseData = null;
        try {
            responseData = requestBytes(url, service, inObject, accountId);
            // The whole buffered body is decoded as UTF-8 before checking whether anything came
            // back.
            String jsonString = new String(responseData, Charset.forName("UTF-8"));
            if(jsonString.length() != 0)
                return getGson().fromJson(jsonString, outClass);

            // empty response
            try {
                // Reached when send wrote nothing, for example when isEnabled returns false and
                // send returns early. If this instantiation fails, its RuntimeException is caught
                // by the Throwable handler below.
                SonSuccess sonSuccess = (SonSuccess)outClass.newInstance();
                sonSuccess.setErrorCode(99);
                return sonSuccess;
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }
        } catch (ServerException e) {
            try {
                SonSuccess sonSuccess = (SonSuccess)outClass.newInstance();
                sonSuccess.setErrorCode(e.getErrorCode());
                return sonSuccess;
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }
        } catch (Throwable e) {
            Log.e("Analytics", "JsonSyntaxException and other unknown exception", e);
            try {
                SonSuccess sonSuccess = (SonSuccess)outClass.newInstance();
                sonSuccess.setErrorCode(99);
                return sonSuccess;
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    /**
     * Serializes inObject as one JSON part named "param". A null inObject sends no parameters. The
     * request URL is url followed by service, for example the base address plus
     * "ws/analytics/event". The response body is written into outputStream.
     */
    private void send(String url, String service, Object inObject, OutputStream outputStream, String accountId) throws ServerException {
        HashMap<String, JsonPart> params = null;
        if (inObject != null) {
            params = new HashMap<>();
            params.put("param", new JsonPart(null, getGson().toJson(inObject)));
        }

        // The check comes after serialization, and returning here leaves the stream empty, which
        // request maps to code 99.
        if (!isEnabled())
            return;
        HttpRequest request = new HttpRequest(url + service, params, HttpRequest.HttpMethod.POST);
        request.headers = new HashMap<>();
        request.headers.put("accountId", accountId);
        request.headers.put("sdkVersion", String.valueOf(135));
        request.setOutputStream(outputStream);

        // The listener turns an ERROR event into a RuntimeException carrying request.error, which
        // the catch below converts into a ServerException.
        HttpConnection requestProcess = new HttpConnection(request, new DownloadListener() {
            @Override
            public void onEvent(HttpRequest request, DownloadEvent event) {
                if (DownloadEvent.ERROR.equals(event)) {
                    // something went wrong during request execution
                    throw new RuntimeException(request.error);
                }
            }
        });
        try {
            requestProcess.execute();
        }
        catch (Exception e) {
            // something went wrong during request execution
            if (request.exception.getCause() != null && request.exception.getCause() instanceof SSLHandshakeException) {
                // Handshake failures are checked before the response code, so they yield 461 when
                // the message mentions "current time" and 460 otherwise, even if a response code
                // was recorded.
                if (request.exception.getCause().getMessage().contains("current time")) {
                    // The installed time of device is not correct
                    throw new ServerException(461);
                } else {
                    throw new ServerException(460);
                }
            }

            // Example: a recorded status of 500 becomes ServerException(500), while no status (0)
            // becomes 98.
            int errorCode = request.responseCode != 0 ? request.responseCode : 98;
            throw new ServerException(errorCode);
        }
    }

    /**
     * Buffers the whole response in memory and returns an empty array when send wrote nothing.
     */
    private byte[] requestBytes(String url, String service, Object inObject, String accountId) throws ServerException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        this.send(url, service, inObject, outputStream, accountId);

        return outputStream.toByteArray();
    }

    /**
     * Locale.US keeps the "yyyy/MM/dd HH:mm:ss" text independent of the device locale.
     * Milliseconds are not part of the format, so they are lost on a round trip.
     */
    private static SimpleDateFormat getDateFormat() {
        if(dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        }

        return dateFormat;
    }

    /**
     * Registers a Date deserializer and a Date serializer that use the same format, so dates are
     * exchanged as formatted strings rather than Gson's default representation.
     */
    private static Gson getGson() {
        if (gson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                public Date deserialize(JsonElement json, Type typeOfT,
                                        JsonDeserializationContext context) {

                    Date date = null;
                    try {
                        date = getDateFormat().parse(json.getAsString());
                    } catch (ParseException e) {
                        // unparseable dates become null
                    }
                    return date;
                }
            });
            gsonBuilder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                public JsonElement serialize(Date src, Type typeOfSrc,JsonSerializationContext context) {
                    // A null Date is returned as a null element rather than being formatted.
                    if (src == null)
                        return null;

                    return new JsonPrimitive(getDateFormat().format(src));
                }
            });
            gson = gsonBuilder.create();
        }

        return gson;
    }

    /**
     * Always true, so every request is sent.
     */
    private boolean isEnabled() {
        return true;
    }


    //////////////////////////////////////////////////////////////////////////
    // API METHODS ///////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public SonSession createSession(String packageName, String versionName, int versionCode,
                                    String tag, String tag2, String tag3, String hostBrand, String hostModel,
                                    Integer hostApiLevel, String hostLayout, Integer hostDensity, Long hostFeatureMask,
                                    Long hostNativeMask, String deviceIdent, String gaid, String accountId,
                                    Long preSession) {

        // Copies every argument into a ReqSession, widening versionCode to long, and posts it to
        // the session endpoint. On failure, the returned SonSession is a fresh instance whose only
        // set value is the error code.
        ReqSession request = new ReqSession();
        request.setPackageName(packageName);
        request.setVersionName(versionName);
        request.setVersionCode((long)versionCode);
        request.setTag(tag);
        request.setTag2(tag2);
        request.setTag3(tag3);
        request.setHostBrand(hostBrand);
        request.setHostModel(hostModel);
        request.setHostLayout(hostLayout);
        request.setHostApiLevel(hostApiLevel);
        request.setHostDensity(hostDensity);
        request.setHostFeatureMask(hostFeatureMask);
        request.setHostNativeMask(hostNativeMask);
        request.setDeviceIdent(deviceIdent);
        request.setGaid(gaid);
        request.setPreSession(preSession);
        return (SonSession) this.request("https://api.analytics.example/", "ws/analytics/session", request, SonSession.class, accountId);
    }

    public SonSuccess sendException(
            Long sessionId, String stackTrace, Integer stackTraceHash, String accountId) {
        // Posts to the same event endpoint as sendPageView. The type "Exception" and the stack
        // trace fields are what set this event apart.
        ReqEvent request = new ReqEvent();
        request.setType("Exception");
        request.setSessionId(sessionId);
        request.setStackTrace(stackTrace);
        request.setStackTraceHash(stackTraceHash);

        return (SonSuccess) this.request("https://api.analytics.example/", "ws/analytics/event", request, SonSuccess.class, accountId);
    }

    public SonSuccess sendPageView(
            Long sessionId, String pageName, String accountId) {
        // Uses the shared event endpoint with type "PageView", and fills only the session id and
        // page name.
        ReqEvent request = new ReqEvent();
        request.setType("PageView");
        request.setSessionId(sessionId);
        request.setPageName(pageName);

        return (SonSuccess) this.request("https://api.analytics.example/", "ws/analytics/event", request, SonSuccess.class, accountId);
    }

}
