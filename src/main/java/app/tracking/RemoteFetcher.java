package app.tracking;

import kotlin.coroutines.Continuation;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Fetches the given URL and delivers the resulting string through the continuation argument.
 */
public interface RemoteFetcher {
    @GET
    Object fetch(@Url String urlString, Continuation<? super String> continuation);
}
