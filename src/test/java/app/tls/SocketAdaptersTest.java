/*
 * Checks the TLS socket adapters on unconnected sockets from a Bouncy Castle JSSE context. The
 * Bouncy Castle adapter, wrapped in OkHttp's DeferredSocketAdapter, must claim the socket and
 * write the ALPN list into its parameters. The Conscrypt adapter must reject the same socket and
 * leave it unchanged. No handshake runs, so neither adapter reports a selected protocol.
 */
package app.tls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import okhttp3.Protocol;
import okhttp3.internal.platform.android.DeferredSocketAdapter;

import org.bouncycastle.jsse.BCSSLSocket;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.junit.Test;

public class SocketAdaptersTest {

    @Test
    public void bouncyCastleSocketGetsTheAlpnProtocols() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS", new BouncyCastleJsseProvider());
        // Passing null key and trust managers makes the provider use its defaults; createSocket()
        // then gives a socket that is not connected.
        context.init(null, null, new SecureRandom());
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();

        DeferredSocketAdapter adapter = new DeferredSocketAdapter(BcSocketAdapter.Companion.getFactory());
        assertTrue(adapter.matchesSocket(socket));
        adapter.configureTlsExtensions(socket, null, Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
        // OkHttp's Protocol values must arrive as their ALPN names, h2 and http/1.1, in the order
        // given.
        assertArrayEquals(new String[] {"h2", "http/1.1"}, ((BCSSLSocket) socket).getParameters().getApplicationProtocols());
        assertNull(adapter.getSelectedProtocol(socket));
    }

    @Test
    public void conscryptAdapterLeavesOtherSocketsAlone() throws Exception {
        SSLContext other = SSLContext.getInstance("TLS", new BouncyCastleJsseProvider());
        other.init(null, null, new SecureRandom());
        SSLSocket socket = (SSLSocket) other.getSocketFactory().createSocket();
        ConscryptSocketAdapter adapter = new ConscryptSocketAdapter();
        assertFalse(adapter.matchesSocket(socket));
        adapter.configureTlsExtensions(socket, null, Arrays.asList(Protocol.HTTP_2));
        // configureTlsExtensions still runs on the unmatched socket; it must write nothing, so the
        // protocol list stays empty.
        assertEquals(0, socket.getSSLParameters().getApplicationProtocols().length);
        assertNull(adapter.getSelectedProtocol(socket));
    }
}
