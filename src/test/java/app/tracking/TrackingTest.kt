/*
 * Robolectric tests of the tracking code against a MockWebServer: InstallTracker posts a JSON
 * install event, and its callback logs the answer or the failure under the SendCallback tag;
 * EncryptedTimestampStore keeps a timestamp in shared preferences without the plain value; and
 * RemoteFetcher is called as a Retrofit interface through a raw continuation.
 */
package app.tracking

import java.security.Security
import keystore.AndroidKeyStoreProvider
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
  private val app = RuntimeEnvironment.getApplication()
  private val server = MockWebServer()

  private fun track(endpoint: String) =
    InstallTracker(InstallTracker.Input(endpoint, app, "af", "os-app", "os-player", "mt-app", "mt-instance", "pkg", "idfa-1"))

  /**
   * Polls the SendCallback log 100 times, 50 ms apart, for about five seconds in all, since the
   * answer may be logged after track has returned.
   */
  private fun awaitLog(prefix: String): String {
    repeat(100) {
      ShadowLog.getLogsForTag("SendCallback").firstOrNull { it.msg.startsWith(prefix) }?.let { return it.msg }
      Thread.sleep(50)
    }
    throw AssertionError("no log starting with $prefix")
  }

  @Test
  fun postsTheInstallEventAndLogsTheAnswer() {
    // The test expects this value in the ua field, so it must be set before tracking starts.
    System.setProperty("http.agent", "agent/1")
    server.enqueue(MockResponse().setBody("stored"))
    track(server.url("/").toString())
    val request = server.takeRequest()
    assertEquals("POST /api/v1/event/install", "${request.method} ${request.path}")
    assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"))
    val json = JSONObject(request.body.readUtf8())
    assertEquals(listOf("mt-app", "mt-instance", "pkg", "idfa-1", "agent/1"),
      listOf("mt_app_id", "mt_instance_id", "package_name", "idfa", "ua").map(json::getString))
    // Exactly five keys, so the af, os-app and os-player inputs never reach the body.
    assertEquals(5, json.length())
    assertEquals("onResponse sendPostRequeststored", awaitLog("onResponse"))
    server.shutdown()
  }

  @Test
  fun logsAFailedPost() {
    // Starting and then shutting down the server leaves a URL that nothing listens on, so the post
    // must fail.
    server.start()
    val endpoint = server.url("/").toString()
    server.shutdown()
    track(endpoint)
    awaitLog("onFailure sendPostRequest")
  }

  @Test
  fun keepsTheTimestampEncrypted() {
    // Registers the test AndroidKeyStore provider before any store is built.
    Security.addProvider(AndroidKeyStoreProvider())
    assertEquals(0L, EncryptedTimestampStore(app).timestamp)
    // Each read and write uses a new store, so the value must round-trip through preferences and
    // the keystore rather than through an instance field.
    EncryptedTimestampStore(app).timestamp = 1234567890123L
    assertEquals(1234567890123L, EncryptedTimestampStore(app).timestamp)
    val stored = app.getSharedPreferences(c6.b_2.a(-108707575533104L) + app.packageName, 0).all
    // Neither the plain digits of the timestamp nor the key given by that id may appear in the
    // stored preferences.
    assertFalse(stored.toString(), stored.toString().contains("1234567890123") || stored.containsKey(c6.b_2.a(-108647445990960L)))
  }

  @Test
  fun fetchesThroughRetrofit(): Unit = runBlocking {
    server.enqueue(MockResponse().setBody("remote body"))
    server.enqueue(MockResponse().setResponseCode(404))
    val fetcher = Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(ScalarsConverterFactory.create())
      .build().create(RemoteFetcher::class.java)
    suspend fun fetch(path: String) =
      suspendCoroutineUninterceptedOrReturn<String> { fetcher.fetch(server.url(path).toString(), it) }
    assertEquals("remote body", fetch("/page"))
    assertEquals("/page", server.takeRequest().path)
    // A 404 surfaces from the suspended call as Retrofit's HttpException, which carries the status
    // code.
    assertEquals(404, runCatching { fetch("/missing") }.exceptionOrNull().let { (it as HttpException).code() })
    server.shutdown()
  }
}
