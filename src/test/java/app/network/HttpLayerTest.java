/*
 * Tests the HTTP layer against the shared local platform server under Robolectric. setUp registers
 * a /status handler that records each request's headers under the status in its path and then
 * answers with that status. The helpers http and network send a GET through HttpRequest or a form
 * POST through NetworkRequest, then block until the callback's ChannelResult arrives. The deflate
 * test needs no server: it feeds raw bytes straight to StringRequest.parseNetworkResponse.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zalvovan.session.CoreTestSupport.await;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Deflater;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;

import app.auth.ActivityManager2;
import kotlin.Unit;
import platform.PlatformServer;
import zalvovan.session.ChannelResult;

@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {
    private final PlatformServer server = PlatformServer.shared();
    /** The headers each /status request arrived with, by status. */
    private final Map<String, Map<String, String>> seen = new ConcurrentHashMap<>();

    @Before
    public void setUp() {
        ActivityManager2.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // answers with the status named in the path: /status/404
        server.handle("/status", call -> {
            Map<String, String> headers = new HashMap<>();
            for (String name : new String[] {"platform", "module", "Cookie", "GameCode", "Content-Type"}) {
                headers.put(name, call.header(name));
            }
            // Keying by the status string lets each test find its own request again by choosing a
            // status that no other test uses.
            seen.put(call.segment(1), headers);
            call.text(Integer.parseInt(call.segment(1)), "status");
        });
    }

    private static ChannelResult http(String url) throws Exception {
        AtomicReference<ChannelResult> result = new AtomicReference<>();
        // The callback gets the result and the body, but only the result is kept; await blocks on
        // the reference until it is set.
        new HttpRequest(url, "GET").get((r, body) -> result.set(r));
        return await(result);
    }

    private static ChannelResult network(String url, Map<String, String> params) throws Exception {
        AtomicReference<ChannelResult> result = new AtomicReference<>();
        NetworkRequest<JSONObject> request = new NetworkRequest<>(url, "POST", NetworkRequest.Companion.getJsonConverter());
        // This added header must reach the server unchanged, which the header test checks under
        // GameCode.
        request.addHeader("GameCode", "g1");
        // The params go out as a form body, so the server should see an
        // application/x-www-form-urlencoded Content-Type.
        request.executeWithParams(params, (r, json) -> {
            result.set(r);
            return Unit.INSTANCE;
        });
        return await(result);
    }

    @Test(timeout = 20000)
    public void deflatedBodiesAreInflatedWholeAndCutOnesRefused() {
        // 2048 bytes of UTF-8 whose three-byte characters straddle the 1024-byte chunks
        String text = "\uAC00".repeat(682) + "ab";
        // With nowrap set to true the output is raw deflate without a zlib header, which is what
        // the Content-Encoding deflate response carries here.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] deflated = new byte[4096];
        // The 4096-byte buffer holds the whole compressed stream of this repetitive text; length
        // is the number of bytes actually written.
        int length = deflater.deflate(deflated);
        deflater.end();
        Map<String, String> headers = Map.of("Content-Encoding", "deflate", "Content-Type", "text/plain; charset=utf-8");
        StringRequest request = new StringRequest(Request.Method.GET, "https://example.test/", Request.Priority.NORMAL, null, null, null);

        // Character 341 takes bytes 1023 to 1025 and so straddles the 1024 boundary. The whole
        // stream must still inflate back to the exact text, so decoding may not split a character
        // at a chunk edge.
        assertEquals(text, request.parseNetworkResponse(new NetworkResponse(200, Arrays.copyOf(deflated, length), headers, false)).result);
        // Half the compressed bytes leave the stream unfinished, and the parse must fail rather
        // than return partial text.
        assertFalse(request.parseNetworkResponse(new NetworkResponse(200, Arrays.copyOf(deflated, length / 2), headers, false)).isSuccess());
    }

    @Test
    public void requestsCarryTheirHeadersToTheServer() throws Exception {
        // Code 0 means success. The recorded headers must then hold platform, module and a Cookie
        // beginning with NS_Lang=.
        assertEquals(0, http(server.url("/status/200")).getCode());
        Map<String, String> headers = seen.get("200");
        assertEquals("android", headers.get("platform"));
        assertEquals("sdk", headers.get("module"));
        assertTrue(headers.get("Cookie").startsWith("NS_Lang="));

        assertEquals(0, network(server.url("/status/201"), Collections.singletonMap("a", "1")).getCode());
        headers = seen.get("201");
        assertEquals("g1", headers.get("GameCode"));
        assertTrue(headers.get("Content-Type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void errorStatusesAndClosedPortsAreReported() throws Exception {
        ChannelResult notFound = http(server.url("/status/404"));
        // Both request classes report an HTTP error status as code 65540 and keep the status
        // itself in getHttpStatusCode.
        assertEquals(65540, notFound.getCode());
        assertEquals(404, notFound.getHttpStatusCode());
        ChannelResult failed = network(server.url("/status/500"), Collections.emptyMap());
        assertEquals(65540, failed.getCode());
        assertEquals(500, failed.getHttpStatusCode());

        int closedPort;
        // Binding to port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection yields 65539 from both request classes, a code apart from the one
        // for an error status.
        assertEquals(65539, http("http://127.0.0.1:" + closedPort + "/x").getCode());
        assertEquals(65539, network("http://127.0.0.1:" + closedPort + "/x", Collections.emptyMap()).getCode());
    }
}
