package app.tracking;

import android.content.Context;

import d7.b0_2;
import d7.d0_2;
import d7.e0_2;
import d7.z_2;
import logging.LogUtils;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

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
            y4.a_2.g(idfa, "idfa");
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
            return y4.a_2.b(this.postbackEndpoint, that.postbackEndpoint) && y4.a_2.b(this.appContext, that.appContext) && y4.a_2.b(this.appsFlyerDeviceId, that.appsFlyerDeviceId) && y4.a_2.b(this.oneSignalAppId, that.oneSignalAppId) && y4.a_2.b(this.oneSignalPlayerId, that.oneSignalPlayerId) && y4.a_2.b(this.myTrackerAppId, that.myTrackerAppId) && y4.a_2.b(this.myTrackerInstanceId, that.myTrackerInstanceId) && y4.a_2.b(this.packageName, that.packageName) && y4.a_2.b(this.idfa, that.idfa);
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
            StringBuilder builder = android.support.v4.media.a_2.a("Input(postbackEndpoint=");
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
            String endpoint = input.postbackEndpoint;
            String payload = buildPayload(input);
            // A null payload means building the JSON failed, and nothing is sent.
            if (payload != null) {
                LogUtils.log(this, y4.a_2.m("[KTrackService] data: ", payload));
                sendPostRequest(y4.a_2.m(endpoint, "api/v1/event/install"), payload);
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
        z_2.a_2 companion = z_2.f;
        Pattern pattern = z_2.d;
        z_2 mediaType = z_2.a_2.b("application/json; charset=utf-8");
        d0_2.a_2 requestBuilder = new d0_2.a_2();
        requestBuilder.f(url);
        Charset charset = u6.b_2.b;
        // If the media type declares no charset, utf-8 is appended. Otherwise the body is encoded
        // in the declared charset.
        if (mediaType != null) {
            Charset typeCharset = mediaType.a(null);
            if (typeCharset == null) {
                mediaType = z_2.a_2.b(mediaType + "; charset=utf-8");
            } else {
                charset = typeCharset;
            }
        }
        byte[] bytes = body.getBytes(charset);
        y4.a_2.e(bytes, "(this as java.lang.String).getBytes(charset)");
        int length = bytes.length;
        e7.c_2.c(bytes.length, 0, length);
        requestBuilder.c("POST", new e0_2(bytes, mediaType, length, 0));
        d0_2 request = requestBuilder.a();
        d7.f_2 call = new b0_2(new b0_2.a_2()).a(request);
        SendCallback callback = new SendCallback();
        ((h7.e_2) call).k(callback);
    }
}
