package app.tracking;

import l8.y_2;

/**
 * Fetches the given URL and delivers the resulting string through the continuation argument.
 */
public interface RemoteFetcher {
    @l8.f_2
    Object fetch(@y_2 String urlString, g6.d_2<? super String> continuation);
}
