package app.tracking;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import logging.LogUtils;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

// Posts an install event with the tracker identifiers to the postback endpoint.
public final class InstallTracker {

    /**
     * Values for one install event. Only myTrackerAppId, myTrackerInstanceId, packageName and idfa
     * are placed into the payload.
     */
    public static final class Input {

        public final String postbackEndpoint, oneSignalAppId, oneSignalPlayerId, myTrackerAppId, myTrackerInstanceId, packageName;

        public final Context appContext;

        public final String appsFlyerDeviceId;

        public final String idfa;

        public Input(String postbackEndpoint, Context appContext, String appsFlyerDeviceId, String oneSignalAppId, String oneSignalPlayerId, String myTrackerAppId, String myTrackerInstanceId, String packageName, String idfa) {
            Intrinsics.checkNotNullParameter(idfa, "idfa");
            this.postbackEndpoint = postbackEndpoint;
            this.appContext = appContext;
            this.appsFlyerDeviceId = appsFlyerDeviceId;
            this.oneSignalAppId = oneSignalAppId;
            this.oneSignalPlayerId = oneSignalPlayerId;
            this.myTrackerAppId = myTrackerAppId;
            this.myTrackerInstanceId = myTrackerInstanceId;
            this.packageName = packageName;
            this.idfa = idfa;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Input)) {
                return false;
            }
            Input that = (Input) other;
            return Objects.equals(this.postbackEndpoint, that.postbackEndpoint) && Objects.equals(this.appContext, that.appContext) && Objects.equals(this.appsFlyerDeviceId, that.appsFlyerDeviceId) && Objects.equals(this.oneSignalAppId, that.oneSignalAppId) && Objects.equals(this.oneSignalPlayerId, that.oneSignalPlayerId) && Objects.equals(this.myTrackerAppId, that.myTrackerAppId) && Objects.equals(this.myTrackerInstanceId, that.myTrackerInstanceId) && Objects.equals(this.packageName, that.packageName) && Objects.equals(this.idfa, that.idfa);
        }

        public int hashCode() {
            // Folds all nine fields with multiplier 31, the same fields that equals compares.
            int result = this.postbackEndpoint.hashCode() * 31;
            result = (this.appContext.hashCode() + result) * 31;
            result = (this.appsFlyerDeviceId.hashCode() + result) * 31;
            result = (this.oneSignalAppId.hashCode() + result) * 31;
            result = (this.oneSignalPlayerId.hashCode() + result) * 31;
            result = (this.myTrackerAppId.hashCode() + result) * 31;
            result = (this.myTrackerInstanceId.hashCode() + result) * 31;
            result = (this.packageName.hashCode() + result) * 31;
            return this.idfa.hashCode() + result;
        }

        public String toString() {
            StringBuilder builder = new StringBuilder("Input(postbackEndpoint=");
            builder.append(this.postbackEndpoint);
            builder.append(", appContext=");
            builder.append(this.appContext);
            builder.append(", appsFlyerDeviceId=");
            builder.append(this.appsFlyerDeviceId);
            builder.append(", oneSignalAppId=");
            builder.append(this.oneSignalAppId);
            builder.append(", oneSignalPlayerId=");
            builder.append(this.oneSignalPlayerId);
            builder.append(", myTrackerAppId=");
            builder.append(this.myTrackerAppId);
            builder.append(", myTrackerInstanceId=");
            builder.append(this.myTrackerInstanceId);
            builder.append(", packageName=");
            builder.append(this.packageName);
            builder.append(", idfa=");
            builder.append(this.idfa);
            builder.append(')');
            return builder.toString();
        }
    }

    /**
     * Builds and posts the event during construction. Any Exception is printed and swallowed, so
     * creating a tracker never fails with one.
     */
    public InstallTracker(Input input) {
        try {
            String payload = buildPayload(input);
            // A null payload means building the JSON failed, and nothing is sent.
            if (payload != null) {
                LogUtils.log(this, "[KTrackService] data: " + payload);
                sendPostRequest(input.postbackEndpoint + "api/v1/event/install", payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if JSON building fails. With org.json, a null field value removes that key
     * rather than failing.
     */
    public final String buildPayload(Input input) {
        try {
            JSONObject json = new JSONObject();
            json.put("mt_app_id", input.myTrackerAppId);
            json.put("mt_instance_id", input.myTrackerInstanceId);
            json.put("package_name", input.packageName);
            json.put("idfa", input.idfa);
            // http.agent is the runtime's default user agent and may be null, in which case ua is
            // left out.
            json.put("ua", System.getProperty("http.agent"));
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The outcome of the post is reported only through SendCallback.
     */
    public final void sendPostRequest(String url, String body) {
        MediaType mediaType = MediaType.get("application/json; charset=utf-8");
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Charset charset = StandardCharsets.UTF_8;
        // If the media type declares no charset, utf-8 is appended. Otherwise the body is encoded
        // in the declared charset.
        if (mediaType != null) {
            Charset typeCharset = mediaType.charset(null);
            if (typeCharset == null) {
                mediaType = MediaType.get(mediaType + "; charset=utf-8");
            } else {
                charset = typeCharset;
            }
        }
        byte[] bytes = body.getBytes(charset);
        int length = bytes.length;
        Util.checkOffsetAndCount(bytes.length, 0, length);
        requestBuilder.method("POST", RequestBody.create(bytes, mediaType, 0, length));
        Request request = requestBuilder.build();
        Call call = new OkHttpClient().newCall(request);
        SendCallback callback = new SendCallback();
        call.enqueue(callback);
    }
}
