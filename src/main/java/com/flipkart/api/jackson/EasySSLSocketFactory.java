/*
 * Socket factory for the https scheme of Apache HttpClient. Sockets come from a TLS SSLContext
 * that is built on first use with an EasyX509TrustManager and then cached. connectSocket binds,
 * connects and sets timeouts from the HttpParams. Both connectSocket and the layered createSocket
 * check the host name against the socket with a browser-compatible verifier before returning the
 * socket.
 */
package com.flipkart.api.jackson;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * https sockets from an SSLContext that checks servers with EasyX509TrustManager. Each socket's
 * host name is then checked against the server's certificate.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

	private SSLContext sslcontext = null;

	private static final X509HostnameVerifier HOSTNAME_VERIFIER = new BrowserCompatHostnameVerifier();

	/**
	 * Builds the context once and reuses it on later calls. Any setup failure becomes an
	 * IOException that carries only the message, so callers see it as a connection error.
	 */
	private SSLContext getSSLContext() throws IOException {
		if (sslcontext == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new EasyX509TrustManager(null) }, null);
				sslcontext = context;
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
		return sslcontext;
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException {
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
		// Binds only when a local address or a positive port is asked for. A negative port becomes
		// 0, so the system picks one.
		if (localAddress != null || localPort > 0) {
			sslsock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		sslsock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		// Runs after connect so the socket has a peer to check; a mismatch throws an IOException
		// and the socket is never returned.
		HOSTNAME_VERIFIER.verify(host, sslsock);
		return sslsock;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	/**
	 * Every socket counts as secure, whatever is passed.
	 */
	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over a socket that is already connected, as through a proxy tunnel. autoClose
		// decides whether closing the TLS socket also closes the socket below it.
		SSLSocket sslSocket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		HOSTNAME_VERIFIER.verify(host, sslSocket);
		return sslSocket;
	}
}
