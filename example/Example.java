/*
 * Fetches an HTTPS address with a client key and a trusted root certificate that are loaded
 * through SSLHelper, then prints the library version, the response code and the first line of the
 * body. The arguments are, in order: the key store path, its passphrase, the root certificate PEM
 * path and the URL. The key store is created or checked first. A key manager and a trust manager
 * are then combined into one SSLContext, whose socket factory replaces the connection's default.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import de.dalredor.EVAJavaCouplingInterface.Version;
import de.dalredor.EVAJavaCouplingInterface.ssl.SSLHelper;

/**
 * Beispiel: Ruft eine HTTPS-Adresse mit einem über {@link SSLHelper} erstellten {@link SSLContext} ab.
 * 
 * Aufruf: <code>java -cp target/classes example/Example.java &lt;keystore.p12&gt; &lt;passphrase&gt; &lt;root-cert.pem&gt; &lt;https-url&gt;</code>
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Logger logger = Logger.getLogger(Example.class.getName());
		char[] passphrase = args[1].toCharArray();
		System.out.println("Version: " + Version.getVersion());
		// A false return ends the program with status 1. Per the tests, an existing file is left
		// unchanged.
		if(!SSLHelper.createKeyStore(args[0], passphrase, logger)) {
			System.exit(1);
		}
		KeyManager keyManager = SSLHelper.getKeyManager(args[0], passphrase, logger);
		X509TrustManager trustManager = SSLHelper.getX509TrustManager(args[2], logger);
		SSLContext sslContext = SSLHelper.getSSLContext(keyManager, trustManager, logger);
		HttpsURLConnection connection = (HttpsURLConnection)new URL(args[3]).openConnection();
		// This must happen before getResponseCode, because that call opens the connection and
		// starts the TLS handshake.
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		System.out.println("Antwort: " + connection.getResponseCode());
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
			// Only the first line of the body is printed; the rest of the response is discarded.
			System.out.println(reader.readLine());
		}
	}
}
