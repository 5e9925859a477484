package app.tracking;

import kotlin.jvm.internal.Intrinsics;
import logging.LogUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

/**
 * Logs the result of the install post; neither path retries or rethrows.
 */
public final class SendCallback implements Callback {
    @Override
    public void onResponse(Call call, Response response) {
        Intrinsics.checkNotNullParameter(call, "call");
        try {
            // Any error while reading the body, including a missing body, is silently ignored.
            ResponseBody responseBody = response.body();
            Intrinsics.checkNotNull(responseBody);
            LogUtils.log(this, "onResponse sendPostRequest" + responseBody.string());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Intrinsics.checkNotNullParameter(call, "call");
        LogUtils.log(this, "onFailure sendPostRequest" + e.getLocalizedMessage());
    }
}
