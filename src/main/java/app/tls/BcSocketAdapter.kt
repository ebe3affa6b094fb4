/*
 * Connects OkHttp's socket adapter hooks to BouncyCastle JSSE sockets. It sets the ALPN protocol
 * list before the handshake and later reads the protocol that was negotiated. The factory lets
 * DeferredSocketAdapter create an adapter only when BouncyCastle is supported and the socket is a
 * BCSSLSocket.
 */
package app.tls

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.BouncyCastlePlatform
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import org.bouncycastle.jsse.BCSSLSocket

/** A BouncyCastle JSSE implementation of the socket adapter */
class BcSocketAdapter : SocketAdapter {

  override fun isSupported(): Boolean = BouncyCastlePlatform.isSupported

  override fun matchesSocket(sslSocket: SSLSocket): Boolean = sslSocket is BCSSLSocket

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    // The cast relies on the caller having matched the socket first; an empty protocol string is
    // reported as null.
    return (sslSocket as BCSSLSocket).getApplicationProtocol().takeIf {
      it != null && it != ""
    }
  }

  override fun configureTlsExtensions(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>
  ) {
    if (!matchesSocket(sslSocket)) return

    (sslSocket as BCSSLSocket).apply {
      // The ALPN names are set on the parameters object, which is then assigned back to the
      // socket.
      val sslParameters = parameters
      sslParameters.setApplicationProtocols(Platform.alpnProtocolNames(protocols).toTypedArray())
      parameters = sslParameters
    }
  }

  companion object {
    val factory = object : DeferredSocketAdapter.Factory {
      override fun create(sslSocket: SSLSocket): SocketAdapter = BcSocketAdapter()

      // Both conditions must hold, so a BCSSLSocket is not adapted when the BouncyCastle platform
      // is unsupported.
      override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return BouncyCastlePlatform.isSupported && sslSocket is BCSSLSocket
      }
    }
  }
}
