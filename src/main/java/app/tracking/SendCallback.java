package app.tracking;

import d7.g0_2;
import d7.g_2;
import d7.i0_2;
import logging.LogUtils;

import java.io.IOException;

/**
 * Logs the result of the install post; neither path retries or rethrows.
 */
public final class SendCallback implements g_2 {
    @Override
    public void a(d7.f_2 call, g0_2 response) {
        y4.a_2.g(call, "call");
        try {
            // Any error while reading the body, including a missing body, is silently ignored.
            i0_2 responseBody = response.k;
            y4.a_2.d(responseBody);
            LogUtils.log(this, y4.a_2.m("onResponse sendPostRequest", responseBody.d()));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void b(d7.f_2 call, IOException e) {
        y4.a_2.g(call, "call");
        LogUtils.log(this, y4.a_2.m("onFailure sendPostRequest", e.getLocalizedMessage()));
    }
}
