/*
 * Tests SSLHelper against fixture files in a temporary directory and over a local HTTPS server.
 * Key store creation is checked for a missing file, an existing file and a directory path. Trust
 * managers are built from a PKCS#12 store, from a PEM root certificate given as a path or a
 * stream, and from an in-memory KeyStore. Key managers are built from a path or from a byte array.
 * Each overload is called once with the default algorithm and once with a named one. Failures are
 * expected as null or false returns rather than exceptions. The last test performs a full
 * mutual-TLS request with contexts built only by the helper.
 */
package de.dalredor.EVAJavaCouplingInterface.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Tests der SSL-Hilfsroutinen mit den Testdaten unter <code>src/test/resources</code>:
 * <code>root.pem</code> (Root-Zertifikat), <code>server.p12</code> (Schlüssel für CN=localhost und das Root-Zertifikat)
 * und <code>client.p12</code> (Schlüssel für CN=client), alle mit der Passphrase <code>geheim</code>.
 */
public class SSLHelperTest {
	/**
	 * The path is relative, so the tests must run with the project root as the working directory.
	 */
	private static final String DATA = "src/test/resources/";
	private static final char[] PASSPHRASE = "geheim".toCharArray();
	private static final char[] WRONG = "falsch".toCharArray();
	private static final Logger LOGGER = Logger.getLogger(SSLHelperTest.class.getName());

	/**
	 * The file is read afresh on each call. Certificate.equals compares encoded forms, so
	 * separately loaded copies still compare equal in the assertions.
	 */
	private static X509Certificate root() throws Exception {
		try(InputStream in = new FileInputStream(DATA + "root.pem")) {
			return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@Test
	public void createKeyStore(@TempDir Path dir) throws Exception {
		String fileName = dir.resolve("neu.p12").toString();
		assertTrue(SSLHelper.createKeyStore(fileName, PASSPHRASE, LOGGER));
		KeyStore keyStore = KeyStore.getInstance("pkcs12");
		try(FileInputStream fis = new FileInputStream(fileName)) {
			keyStore.load(fis, PASSPHRASE);
		}
		// Loading the new store with PASSPHRASE shows it was written with that passphrase, and a
		// size of 0 shows that no entries were added.
		assertEquals(0, keyStore.size());

		// Three bytes are not a valid PKCS#12 file, yet the call returns true and the bytes stay
		// unchanged, so an existing file is neither parsed nor overwritten.
		Path existing = Files.write(dir.resolve("vorhanden.p12"), new byte[] {1, 2, 3});
		assertTrue(SSLHelper.createKeyStore(existing.toString(), PASSPHRASE, LOGGER));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(existing));

		// A directory cannot be written as a store file, so the call returns false.
		assertFalse(SSLHelper.createKeyStore(dir.toString(), PASSPHRASE, LOGGER));
	}

	@Test
	public void trustManagerFromTrustStoreFile() throws Exception {
		X509TrustManager byDefault = SSLHelper.getX509TrustManager(DATA + "server.p12", PASSPHRASE, LOGGER);
		X509TrustManager byName = SSLHelper.getX509TrustManager(DATA + "server.p12", PASSPHRASE, "PKIX", LOGGER);
		for(X509TrustManager trustManager : new X509TrustManager[] {byDefault, byName}) {
			// server.p12 yields two accepted issuers; only the root among them is checked by
			// identity.
			assertEquals(2, trustManager.getAcceptedIssuers().length);
			assertTrue(Arrays.asList(trustManager.getAcceptedIssuers()).contains(root()));
		}

		// A wrong passphrase, a missing file and an unknown algorithm name each yield null.
		assertNull(SSLHelper.getX509TrustManager(DATA + "server.p12", WRONG, LOGGER));
		assertNull(SSLHelper.getX509TrustManager(DATA + "fehlt.p12", PASSPHRASE, "PKIX", LOGGER));
		assertNull(SSLHelper.getX509TrustManager(DATA + "server.p12", PASSPHRASE, "Unbekannt", LOGGER));
	}

	@Test
	public void trustManagerFromRootCertificate() throws Exception {
		X509Certificate[] expected = {root()};
		// The path and stream overloads must give the same single-issuer result for the same PEM
		// file.
		assertArrayEquals(expected, SSLHelper.getX509TrustManager(DATA + "root.pem", LOGGER).getAcceptedIssuers());
		assertArrayEquals(expected, SSLHelper.getX509TrustManager(DATA + "root.pem", "PKIX", LOGGER).getAcceptedIssuers());
		try(InputStream in = new FileInputStream(DATA + "root.pem")) {
			assertArrayEquals(expected, SSLHelper.getX509TrustManager(in, LOGGER).getAcceptedIssuers());
		}
		try(InputStream in = new FileInputStream(DATA + "root.pem")) {
			assertArrayEquals(expected, SSLHelper.getX509TrustManager(in, "SunX509", LOGGER).getAcceptedIssuers());
		}

		// Text that is not a certificate gives null instead of an exception.
		assertNull(SSLHelper.getX509TrustManager(new ByteArrayInputStream("kein Zertifikat".getBytes()), LOGGER));
		// A PKCS#12 file given to the PEM overload is not accepted as a certificate and yields
		// null.
		assertNull(SSLHelper.getX509TrustManager(DATA + "client.p12", "PKIX", LOGGER));
	}

	@Test
	public void trustManagerFromKeyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("pkcs12");
		// load(null) initialises an empty store; without it, setCertificateEntry would fail
		// because the store is not loaded.
		keyStore.load(null);
		keyStore.setCertificateEntry("root", root());
		X509Certificate[] expected = {root()};
		assertArrayEquals(expected, SSLHelper.getX509TrustManager(keyStore, LOGGER).getAcceptedIssuers());
		assertArrayEquals(expected, SSLHelper.getX509TrustManager(keyStore, "SunX509", LOGGER).getAcceptedIssuers());
	}

	@Test
	public void keyManagerFromKeyStore() throws Exception {
		byte[] data = Files.readAllBytes(Paths.get(DATA + "client.p12"));
		KeyManager[] keyManagers = {
			SSLHelper.getKeyManager(DATA + "client.p12", PASSPHRASE, LOGGER),
			SSLHelper.getKeyManager(DATA + "client.p12", PASSPHRASE, "PKIX", LOGGER),
			SSLHelper.getKeyManager(data, PASSPHRASE, LOGGER),
			SSLHelper.getKeyManager(data, PASSPHRASE, "PKIX", LOGGER)
		};
		for(KeyManager keyManager : keyManagers) {
			X509KeyManager x509KeyManager = (X509KeyManager)keyManager;
			// Null issuers and a null socket let the manager pick any alias that holds an RSA key.
			String alias = x509KeyManager.chooseClientAlias(new String[] {"RSA"}, null, null);
			assertNotNull(x509KeyManager.getPrivateKey(alias));
			Certificate[] chain = x509KeyManager.getCertificateChain(alias);
			// The chain is ordered leaf first: the client certificate at index 0 and the root at
			// index 1.
			assertEquals("CN=client", ((X509Certificate)chain[0]).getSubjectX500Principal().getName());
			assertEquals(root(), chain[1]);
		}

		assertNull(SSLHelper.getKeyManager(DATA + "client.p12", WRONG, LOGGER));
		assertNull(SSLHelper.getKeyManager(data, WRONG, "PKIX", LOGGER));
	}

	@Test
	public void sslContextWithClientAuthentication() throws Exception {
		// The server takes its key and its trust from server.p12. That trust includes the root
		// which issued the client certificate, so the client can be authenticated.
		SSLContext serverContext = SSLHelper.getSSLContext(SSLHelper.getKeyManager(DATA + "server.p12", PASSPHRASE, LOGGER),
			SSLHelper.getX509TrustManager(DATA + "server.p12", PASSPHRASE, LOGGER), LOGGER);
		// Port 0 lets the system choose a free port, which is read back when the URL is built.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
				// Requiring client authentication makes the handshake fail unless the client
				// presents a certificate the server trusts. A 200 response therefore shows that
				// the client's key manager was used.
				sslParameters.setNeedClientAuth(true);
				params.setSSLParameters(sslParameters);
			}
		});
		server.createContext("/", exchange -> {
			// Length -1 sends the headers with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			SSLContext clientContext = SSLHelper.getSSLContext(SSLHelper.getKeyManager(DATA + "client.p12", PASSPHRASE, LOGGER),
				SSLHelper.getX509TrustManager(DATA + "root.pem", LOGGER), LOGGER);
			HttpsURLConnection connection = (HttpsURLConnection)new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection();
			connection.setSSLSocketFactory(clientContext.getSocketFactory());
			assertEquals(200, connection.getResponseCode());
		}
		finally {
			// Stopping the server in finally frees the port and its thread even when an assertion
			// fails.
			server.stop(0);
		}
	}
}
