package com.vmware.mks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * <pre>
 * === Authd protocol ===
 * (1) Receive: 220 VMware Authentication Daemon Version <version> SSL Required
 *              (the socket is wrapped in SSL at this point)
 * (2) Send: USER <ticket>
 * (3) Receive: 230 -> Send: THUMBPRINT <random_base64>
 * (4) Receive: 200 -> Send: CONNECT <cfgFile> mks
 * (5) Receive: 200 -> the socket is wrapped in SSL again
 * (6) Talk to the server over the second SSL socket
 * A 630 Ticket answer reconnects to the given host and port with the given ticket.
 * </pre>
 **/
public class AuthdClient {

	private String _host;
	private int _port;
	private String _rand;
	private Socket _socket;
	private PrintWriter _out;
	private BufferedReader _in;
	private String _cfgFile;
	private String _thumbprint;
	private boolean _connected = false;
	private boolean _sslRequired = false;
	private String _ticket;
	private Socket _sslSocket;
	private Socket _sslSocket2;

	SSLSocketFactory socketFactory;
	private static final Log _logger = LogFactory.getLog(AuthdClient.class);
	private static final boolean CLEARTEXT_SUPPORTED = false;
	private static final Random RANDOM = new Random();
	private static final int THUMBPRINT_LENGTH = 12;

	/**
	 * Creates a new instance of AuthdClient. Throws an exception if the SocketFactory cannot be
	 * initialized successfully. 
	 * @throws Exception
	 */
	public AuthdClient(String host, int port, String cfgFile, String ticket, String thumbprint) throws Exception {
		// A single trust manager serves both TLS handshakes. It reads _thumbprint at handshake
		// time.
		X509TrustManager trustManager = new ThumbprintTrustManager();
		TrustManager[] trustManagerArray = { trustManager };
	
		try {
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, trustManagerArray, new SecureRandom());

			socketFactory = new SSLSocketFactory(sslContext);
			if (thumbprint != null) { // else the certificate must name the host (the factory's default check)
				socketFactory.setHostnameVerifier(new SimpleVerifier());
			}
		} catch (Exception ex) {
			throw new AuthdException("Could not initialize the SSL context. " + ex.getMessage());
		}

		_host = host;
		_port = port;
		_cfgFile = cfgFile;
		_ticket = ticket;
		_thumbprint = thumbprint;
		_logger.debug("Starting Authd client.");
	}

	public Socket connect() throws Exception {
		open();

		try {
			String fromServer = null;
			// Generated once per connect and used twice: in THUMBPRINT after login, and written
			// raw on the second SSL socket before that socket is returned.
			_rand = generateThumbprint();

			// The loop ends when parseAnswer returns false, which happens after the second 200 or
			// at end of stream. After a 630 it reads the welcome line from the newly opened
			// socket.
			while (fromServer != null || !_connected) {
				fromServer = _in.readLine();
				if (!parseAnswer(fromServer)) {
					break;
				}
				_logger.debug("> " + fromServer);
			}
			if (fromServer == null) {
				throw new AuthdException("The server closed the connection.");
			}

			// The random value is sent without "\r\n", directly after the second TLS wrap.
			if (_sslRequired) {
				_out.write(_rand);
				_out.flush();
				return _sslSocket2;
			}
			return _socket;
		} catch (Exception e) {
			// On any failure, every socket and stream opened so far is closed before the exception
			// is rethrown.
			disconnect(); // closes what has been opened
			throw e;
		}
	}

	private void open() throws IOException {
		_socket = new Socket(_host, _port);

		_out = new PrintWriter(_socket.getOutputStream(), true);
		_in = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
	}

	public void disconnect() throws IOException {
		if (_in != null) {
			_in.close();
			_in = null;
		}
		if (_out != null) {
			_out.close();
			_out = null;
		}
		// The TLS layers are closed before the plain socket they sit on. Each is closed separately
		// because both wraps leave _socket open.
		if (_sslSocket2 != null) {
			_sslSocket2.close();
			_sslSocket2 = null;
		}
		if (_sslSocket != null) {
			_sslSocket.close();
			_sslSocket = null;
		}
		if (_socket != null) {
			_socket.close();
			_socket = null;
		}
		
		_connected = false;
		_logger.info("Authd connection closed.");
	}

	private String generateThumbprint() {
		SecureRandom generator;
		try {
			generator = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e1) {
			throw new AuthdException("Unexpected error has occurred.", e1);
		}

		// THUMBPRINT_LENGTH is 12 bytes, which Base64-encodes to 16 characters with no '=' padding
		// because 12 is a multiple of 3.
		byte[] array = new byte[THUMBPRINT_LENGTH];
		for (int j = 0; j < array.length; j++) {
			// Random character from '0' (48) to 'y' (121).
			array[j] = (byte) (48 + generator.nextInt(74));
		}
		return new String(Base64.encodeBase64(array));
	}

	/**
	 * Handles one answer line from the server. Returns false when the
	 * exchange is finished or the server closed the connection.
	 */
	private boolean parseAnswer(String fromServer) throws Exception {
		if( fromServer == null ){
			return false;
		}
		StringTokenizer st = new StringTokenizer(fromServer, " ");
		// The first token must be numeric. An empty line makes nextToken throw
		// NoSuchElementException, and a non-numeric token throws NumberFormatException.
		int answer = Integer.parseInt(st.nextToken());
		
		switch (answer) {
			case Authd.VMAD_WELCOME:
				if (fromServer.contains("SSL Required")) {
					_sslRequired = true;
					wrapSocket();
					reply(Authd.VMAUTHD_USER_COMMAND + _ticket);
				} else {
					if (CLEARTEXT_SUPPORTED) {
						reply(Authd.VMAUTHD_USER_COMMAND + _ticket);
					} else {
						throw new AuthdException("Clear-text protocol not supported. Turn on SSL on server.");
					}
				}
				break;
			case Authd.VMAD_LOGINOK:
				_ticket = null;
				_logger.debug("authd login with ticket accepted.");
				reply(Authd.VMAUTHD_THUMBPRINT_COMMAND + _rand);
				break;
			case Authd.VMAD_TICKET:
				// For example, "630 Ticket t1,esx1,902" gives ticket t1, host esx1 and port 902.
				// Fewer than three fields throw ArrayIndexOutOfBoundsException. The assert runs
				// only when assertions are enabled.
				String str = st.nextToken();
				assert str.equals("Ticket");			
				String [] params = st.nextToken().split(",");
				_ticket = params[0];
				_host = params[1];
				_port = Integer.parseInt(params[2]);
				// disconnect also resets _connected and both SSL sockets, so the new connection
				// goes through the welcome and both wraps again.
				disconnect();
				open(); // the exchange starts again on the new connection
				break;
			case Authd.VMAD_OK:
				// The first 200 answers THUMBPRINT and sends CONNECT. The second 200 answers
				// CONNECT, adds the second TLS layer and ends the loop.
				if (!_connected) {
					reply(Authd.VMAUTHD_CONNECT_COMMAND + _cfgFile + " mks");
					_connected = true;
				} else {
					wrapSocket();
					return false;
				}
				break;
			case Authd.VMAD_NEEDPASSWD:
				reply(Authd.VMAUTHD_PLAINTEXT_PASSWD_COMMAND + _ticket);
				break;
			case Authd.VMAD_NOTLOGGEDIN:
				reply(Authd.VMAUTHD_USER_COMMAND + _ticket);
				break;
			default:
				// Codes of 500 and above become an AuthdException carrying the server line. Lower
				// codes not handled above become a RuntimeException.
				if (answer >= Authd.VMAD_T_FAIL) {
					_logger.error("An error has occurred: " + fromServer);
					throw new AuthdException(fromServer);
				} else {
					_logger.fatal("Message Not Handled: " + fromServer);
					throw new RuntimeException("UNHANDLED ANSWER: " + answer);
				}
		}
		return true;
	}

	private void wrapSocket() {
		try {
			// Both wraps are layered over _socket with autoClose false, using _host and the plain
			// socket's port. The first wrap fills _sslSocket and the second fills _sslSocket2.
			Socket ssl = socketFactory.createSocket(_socket, _host, _socket.getPort(), false);
			ssl.setKeepAlive(true);
			
			if (_sslSocket == null) {
				_sslSocket = ssl;
			} else {
				_sslSocket2 = ssl;
			}
			_out = new PrintWriter(ssl.getOutputStream(), true);
			_in = new BufferedReader(new InputStreamReader(ssl.getInputStream()));
		} catch (Exception e) {
			throw new AuthdException("Unexpected", e);
		}
	}

	private void reply(final String string) {
		// Only the command word is logged; its arguments may carry the ticket.
		int end = string.indexOf(' ');
		_logger.debug("< " + (end < 0 ? string : string.substring(0, end)));
		// Authd commands end with "\r\n", whatever the platform's line separator
		_out.print(string + "\r\n");
		_out.flush();
	}
	
	/**
	 * Produces SHA-1 fingerprint for certificate.
	 * @param cert certificate to create the fingerprint for.
	 * @return fingerprint string.
	 */
	public static String getThumbPrint(X509Certificate cert) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(cert.getEncoded());
			return hexify(digest);
		} catch (CertificateEncodingException e) {
			throw new AuthdException("Unexpected", e);
		} catch (NoSuchAlgorithmException e) {
			throw new AuthdException("Unexpected", e);
		}
	}

	/***
	 * Converts the bytes to a lower-case hex string.
	 */
	public static String hexify(byte bytes[]) {
		char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		StringBuffer buf = new StringBuffer(bytes.length * 2);
		for (int j = 0; j < bytes.length; j++) {
			// For example, byte 0xA7 (-89) gives 'a' then '7'. The masks keep the sign-extended
			// bits out of the index.
			buf.append(hexDigit[(bytes[j] & 0xf0) >> 4]);
			buf.append(hexDigit[(bytes[j] & 0x0f)]);
		}
		return buf.toString();
	}

	/**
	 * Returns the platform's default X509 trust manager.
	 */
	private static X509TrustManager getDefaultTrustManager() throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new AuthdException("No default X509 trust manager available.");
	}

	private class ThumbprintTrustManager implements X509TrustManager {
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
			throw new RuntimeException("Not implemented.");
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
			// With no thumbprint configured, the platform's default trust store decides.
			if (_thumbprint == null) {
				_logger.debug("No thumbprint given, using default certificate validation.");
				try {
					getDefaultTrustManager().checkServerTrusted(chain, authType);
				} catch (GeneralSecurityException e) {
					throw new AuthdException("Cannot trust given server certificate", e);
				}
				return;
			}
			String thumbprint = normalize(_thumbprint);
			boolean trusted = false;
			String certDetails = "";
			for (X509Certificate cert : chain) {
				if (_logger.isDebugEnabled()) {
					certDetails += cert.toString();
				}
				// Only the leaf certificate is compared. "AB:CD:.." normalizes to "abcd..", which
				// matches getThumbPrint's lower-case hex without separators.
				if (cert == chain[0] && thumbprint.equals(getThumbPrint(cert))) { // the server's own certificate
					trusted = true;
					break;
				}
			}
			if (!trusted) {
				_logger.debug("Cannot trust given server certificate: " + certDetails);
				throw new AuthdException("Cannot trust given server certificate");
			}
		}

		/** Remove all ':' characters and convert to lower case (expected format). */
		private String normalize(String thumbprint) {
			return thumbprint.replaceAll(":", "").toLowerCase();
		}
	}
	
	/**
	 * SimpleVerifier just ensures that the given host name resolves to the
	 * address of the connected socket.
	 */
	private static class SimpleVerifier implements X509HostnameVerifier {

		public boolean verify(String host, SSLSession session) {
			throw new RuntimeException("Not implemented.");
		}

		/**
		 * Passes when any address the host name resolves to equals the socket's peer address. The
		 * certificate's names are not consulted.
		 */
		public void verify(String host, SSLSocket ssl) throws IOException {
			String socketAddr = ssl.getInetAddress().getHostAddress();
			InetAddress[] addrs = InetAddress.getAllByName(host);
			for (InetAddress addr : addrs) {
				if (addr.getHostAddress().equals(socketAddr)) {
					return;
				}
			}
			throw new AuthdException("Cannot verify hostname.");
		}

		public void verify(String host, X509Certificate x509SSL)
				throws SSLException {
			throw new RuntimeException("Not implemented.");
		}

		public void verify(String indicator, String[] peerAlt, String[] peerCN)
				throws SSLException {
			throw new RuntimeException("Not implemented.");
		}
	}
}
