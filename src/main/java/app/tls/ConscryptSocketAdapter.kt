package app.tls

import i6.b0_2
import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt
import s6.d_2
import s6.h_2

/** A Conscrypt implementation of the socket adapter */
class ConscryptSocketAdapter : SocketAdapter {

  override val isSupported: Boolean
    get() = d_2.f.c()

  override fun matchesSocket(sslSocket: SSLSocket) = Conscrypt.isConscrypt(sslSocket)

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? =
    if (matchesSocket(sslSocket)) {
      // Non-Conscrypt sockets yield null rather than a protocol.
      Conscrypt.getApplicationProtocol(sslSocket).takeIf { it != null }
    } else null

  override fun configureSocket(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<b0_2>
  ) {
    // Sockets from other providers are left untouched. Conscrypt sockets get session tickets
    // enabled and the protocol list set.
    if (matchesSocket(sslSocket)) {
      Conscrypt.setUseSessionTickets(sslSocket, true)
      Conscrypt.setApplicationProtocols(sslSocket,
        h_2.c.b(protocols).toTypedArray()
      )
    }
  }

  companion object {
    val factory = object : DeferredSocketAdapter.Factory {
      override fun create(sslSocket: SSLSocket): SocketAdapter = ConscryptSocketAdapter()

      // Requires both the support check and a Conscrypt socket.
      override fun matchesSocket(sslSocket: SSLSocket) =
        d_2.f.c() && Conscrypt.isConscrypt(sslSocket)
    }
  }
}
