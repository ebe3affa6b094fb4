/*
 * Connects OkHttp's socket adapter hooks to Conscrypt sockets. Before the handshake it turns on
 * session tickets and sets the ALPN protocols, and afterwards it reads the negotiated protocol.
 * The factory creates an adapter only when Conscrypt is supported and the socket is a Conscrypt
 * socket.
 */
package app.tls

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.ConscryptPlatform
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import org.conscrypt.Conscrypt

/** A Conscrypt implementation of the socket adapter */
class ConscryptSocketAdapter : SocketAdapter {

  override fun isSupported(): Boolean = ConscryptPlatform.isSupported

  override fun matchesSocket(sslSocket: SSLSocket) = Conscrypt.isConscrypt(sslSocket)

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? =
    if (matchesSocket(sslSocket)) {
      // Non-Conscrypt sockets give null instead of failing inside the Conscrypt call.
      Conscrypt.getApplicationProtocol(sslSocket).takeIf { it != null }
    } else null

  override fun configureTlsExtensions(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>
  ) {
    if (matchesSocket(sslSocket)) {
      // Session tickets are enabled together with ALPN, and only on Conscrypt sockets; any other
      // socket is left unchanged.
      Conscrypt.setUseSessionTickets(sslSocket, true)
      Conscrypt.setApplicationProtocols(sslSocket,
        Platform.alpnProtocolNames(protocols).toTypedArray()
      )
    }
  }

  companion object {
    val factory = object : DeferredSocketAdapter.Factory {
      override fun create(sslSocket: SSLSocket): SocketAdapter = ConscryptSocketAdapter()

      // Checking platform support first means that unsupported environments never reach
      // Conscrypt.isConscrypt.
      override fun matchesSocket(sslSocket: SSLSocket) =
        ConscryptPlatform.isSupported && Conscrypt.isConscrypt(sslSocket)
    }
  }
}
