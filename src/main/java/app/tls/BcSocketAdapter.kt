package app.tls

import i6.b0_2
import javax.net.ssl.SSLSocket
import org.bouncycastle.jsse.BCSSLSocket
import s6.c_2
import s6.h_2

/** A BouncyCastle JSSE implementation of the socket adapter */
class BcSocketAdapter : SocketAdapter {

  override val isSupported: Boolean
    get() = c_2.f.b()

  override fun matchesSocket(sslSocket: SSLSocket): Boolean = sslSocket is BCSSLSocket

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    // An empty protocol string is treated the same as no negotiated protocol.
    return (sslSocket as BCSSLSocket).getApplicationProtocol().takeIf {
      it != null && it != ""
    }
  }

  override fun configureSocket(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<b0_2>
  ) {
    if (!matchesSocket(sslSocket)) return

    (sslSocket as BCSSLSocket).apply {
      // The parameters getter returns a copy, so the protocols only take effect once the copy is
      // assigned back.
      val sslParameters = parameters
      sslParameters.setApplicationProtocols(h_2.c.b(protocols).toTypedArray())
      parameters = sslParameters
    }
  }

  companion object {
    val factory = object : DeferredSocketAdapter.Factory {
      override fun create(sslSocket: SSLSocket): SocketAdapter = BcSocketAdapter()

      // Both the support check and the socket type must pass before an adapter is created.
      override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return c_2.f.b() && sslSocket is BCSSLSocket
      }
    }
  }
}
