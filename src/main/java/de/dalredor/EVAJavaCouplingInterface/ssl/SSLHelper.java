package de.dalredor.EVAJavaCouplingInterface.ssl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL-Hilfsroutinen zum Initialisieren einer SSL-Verbindung
 */
public class SSLHelper {
	/**
	 * Erstellt einen leeren Java-Keystore, wenn er noch nicht existiert.
	 * Das erzeugte Format ist pkcs12
	 * 
	 * @param keyStoreFileName	Dateipfad/name der Keystoredatei, die geöffnet werden soll.
	 * @param keyStorePassphrase	Passphrase für den Keystore
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Das erstellen/Vorhandensein einer leeren Keystoredatei war erfolgreich.
	 */
	public static boolean createKeyStore(String keyStoreFileName, char[] keyStorePassphrase, Logger logger) {
		try {
			// Creation depends only on whether a regular file exists at the path. An existing file
			// is neither opened nor checked against the passphrase, so the method returns true
			// even for a file that is not a readable keystore. If the path is a directory, writing
			// fails and false is returned.
			if(!new File(keyStoreFileName).isFile()) {
				KeyStore kstore = KeyStore.getInstance("pkcs12");
				// Loading with a null stream initializes an empty store. Calling store() on an
				// uninitialized KeyStore throws KeyStoreException.
				kstore.load(null, keyStorePassphrase);
				try(FileOutputStream fos = new FileOutputStream(keyStoreFileName)) {
					// The file-based getKeyManager and getX509TrustManager overloads need this
					// same passphrase later to open the file.
					kstore.store(fos, keyStorePassphrase);
				}
				if(logger != null) {
					logger.log(Level.INFO, "Der leerer Schlüsselspeicher " + keyStoreFileName + " wurde erstellt");
				}
			}
			// True means the file exists after the call, whether it was created now or was already
			// present.
			return true;
		}
		catch(KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
			if(logger != null) {
				logger.log(Level.WARNING, "Der Schlüsselspeicher " + keyStoreFileName + " konnte nicht erstellt werden", e);
			}
			return false;
		}
	}

	/**
	 * Erstellt einen {@link X509TrustManager}, der für {@link SSLContext#init(KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)} benötigt wird.
	 * 
	 * @param trustStoreFileName	Der Pfad zum Zertifikatsspeicher (Truststore).
	 * @param trustStorePassword	Das Passwort, um auf den Zertifikatsspeicher zugreifen zu können
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link X509TrustManager} oder <code>null</code> bei einem Fehler.
	 */
	public static X509TrustManager getX509TrustManager(String trustStoreFileName, char[] trustStorePassword, Logger logger) {
		try {
			// The file must be in PKCS12 format. A wrong password or another format ends in the
			// catch below and returns null.
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			try(FileInputStream fis = new FileInputStream(trustStoreFileName)) {
				keyStore.load(fis, trustStorePassword);
				// Returning inside try-with-resources still closes the file stream once the store
				// has been fully loaded.
				return getX509TrustManager(keyStore, logger);
			}
		}
		catch(IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			if(logger != null) {
				logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}

	/**
	 * Erstellt einen {@link X509TrustManager}, der für {@link SSLContext#init(KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)} benötigt wird.
	 * 
	 * @param trustStoreFileName	Der Pfad zum Zertifikatsspeicher (Truststore).
	 * @param trustStorePassword	Das Passwort, um auf den Zertifikatsspeicher zugreifen zu können
	 * @param algorithm	Verwendeter Algorithmus (z.B. <code>PKIX</code> oder <code>SunX509</code>).
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link X509TrustManager} oder <code>null</code> bei einem Fehler.
	 */
	public static X509TrustManager getX509TrustManager(String trustStoreFileName, char[] trustStorePassword, String algorithm, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			try(FileInputStream fis = new FileInputStream(trustStoreFileName)) {
				keyStore.load(fis, trustStorePassword);
				return getX509TrustManager(keyStore, algorithm, logger);
			}
		}
		catch(IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			if(logger != null) {
				logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}

	/**
	 * Erstellt anhand eines Root-Zertifikats einen {@link X509TrustManager}, der für {@link SSLContext#init(KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)} benötigt wird.
	 * 
	 * @param certFileName	Dateiname/Pfad des Root-Zertifikats für dessen Quellserver das SSL erstellt werden soll.
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link X509TrustManager} oder <code>null</code> bei einem Fehler.
	 */
	public static X509TrustManager getX509TrustManager(String certFileName, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			// load(null) initializes an empty in-memory store. Without it, setCertificateEntry
			// throws KeyStoreException.
			keyStore.load(null);
			try(FileInputStream fis = new FileInputStream(certFileName)) {
				// The store holds exactly this one certificate, so the resulting trust manager
				// accepts only chains that lead to it. generateCertificate reads just one
				// certificate from the file.
				keyStore.setCertificateEntry("", CertificateFactory.getInstance("X.509").generateCertificate(fis));
				return getX509TrustManager(keyStore, logger);
			}
		}
		catch(IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			if(logger != null) {
				logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}

	/**
	 * Erstellt anhand eines Root-Zertifikats einen {@link X509TrustManager}, der für {@link SSLContext#init(KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)} benötigt wird.
	 * 
	 * @param certFileName	Dateiname/Pfad des Root-Zertifikats für dessen Quellserver das SSL erstellt werden soll.
	 * @param algorithm	Verwendeter Algorithmus (z.B. <code>PKIX</code> oder <code>SunX509</code>).
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link X509TrustManager} oder <code>null</code> bei einem Fehler.
	 */
	public static X509TrustManager getX509TrustManager(String certFileName, String algorithm, Logger logger) {
		// This overload differs from the two-argument one only in passing the algorithm on, so
		// changes must be made to both.
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			keyStore.load(null);
			try(FileInputStream fis = new FileInputStream(certFileName)) {
				keyStore.setCertificateEntry("", CertificateFactory.getInstance("X.509").generateCertificate(fis));
				return getX509TrustManager(keyStore, algorithm, logger);
			}
		}
		catch(IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			if(logger != null) {
				logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}

	/**
	 * Erstellt anhand eines Root-Zertifikats (als {@link InputStream})einen {@link X509TrustManager}, der für {@link SSLContext#init(KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)} benötigt wird.
	 * 
	 * @param certDataInputStream	Daten des Root-Zertifikats für dessen Quellserver das SSL erstellt werden soll.
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link X509TrustManager} oder <code>null</code> bei einem Fehler.
	 */
	public static X509TrustManager getX509TrustManager(InputStream certDataInputStream, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			keyStore.load(null);
			// The caller's stream is read but not closed here, so closing it is left to the
			// caller.
			keyStore.setCertificateEntry("", CertificateFactory.getInstance("X.509").generateCertificate(certDataInputStream));
			return getX509TrustManager(keyStore, logger);
		}
		catch(IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			if(logger != null) {
				logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}

	/**
	 * Erstellt anhand eines Root-Zertifikats (als {@link InputStream})einen {@link X509TrustManager}, der für {@link SSLContext#init(KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)} benötigt wird.
	 * 
	 * @param certDataInputStream	Daten des Root-Zertifikats für dessen Quellserver das SSL erstellt werden soll.
	 * @param algorithm	Verwendeter Algorithmus (z.B. <code>PKIX</code> oder <code>SunX509</code>).
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link X509TrustManager} oder <code>null</code> bei einem Fehler.
	 */
	public static X509TrustManager getX509TrustManager(InputStream certDataInputStream, String algorithm, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			keyStore.load(null);
			keyStore.setCertificateEntry("", CertificateFactory.getInstance("X.509").generateCertificate(certDataInputStream));
			return getX509TrustManager(keyStore, algorithm, logger);
		}
		catch(IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			if(logger != null) {
				logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}

	/**
	 * Erstellt einen {@link X509TrustManager}, der für {@link SSLContext#init(KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)} benötigt wird.
	 * 
	 * @param keyStore	Ein {@link KeyStore}, der zur initialisierung der {@link TrustManagerFactory} verwendet wird.
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link X509TrustManager} oder <code>null</code> bei einem Fehler.
	 */
	public static X509TrustManager getX509TrustManager(KeyStore keyStore, Logger logger) {
		try {
			// The default algorithm comes from the security property
			// ssl.TrustManagerFactory.algorithm, usually PKIX.
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// With a null keyStore the factory falls back to the JVM's default trust material
			// rather than an empty store.
			trustManagerFactory.init(keyStore);
			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			// Only the first manager is used. An empty array or a first entry that is not X509
			// yields null instead of a ClassCastException on the cast below.
			if(trustManagers.length < 1 || !(trustManagers[0] instanceof X509TrustManager)) {
				if(logger != null) {
					logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung (Trustmanager)");
				}
				return null;
			}
			X509TrustManager trustManager = (X509TrustManager)trustManagers[0];
			if(logger != null) {
				// For the overloads built from a single root certificate this logs 1.
				logger.log(Level.INFO, "X509-Trustmanager initialisiert, Anzahl Zertifikate: " + trustManager.getAcceptedIssuers().length);
			}
			return trustManager;
		}
		catch(KeyStoreException | NoSuchAlgorithmException e) {
			if(logger != null) {
				logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}

	/**
	 * Erstellt einen {@link X509TrustManager}, der für {@link SSLContext#init(KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)} benötigt wird.
	 * 
	 * @param keyStore	Ein {@link KeyStore}, der zur initialisierung der {@link TrustManagerFactory} verwendet wird.
	 * @param algorithm	Verwendeter Algorithmus (z.B. <code>PKIX</code> oder <code>SunX509</code>).
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link X509TrustManager} oder <code>null</code> bei einem Fehler.
	 */
	public static X509TrustManager getX509TrustManager(KeyStore keyStore, String algorithm, Logger logger) {
		try {
			// An unknown algorithm name ends in the catch and returns null. A null name makes
			// getInstance throw NullPointerException, which this catch does not handle.
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
			trustManagerFactory.init(keyStore);
			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			if(trustManagers.length < 1 || !(trustManagers[0] instanceof X509TrustManager)) {
				if(logger != null) {
					logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung (Trustmanager)");
				}
				return null;
			}
			X509TrustManager trustManager = (X509TrustManager)trustManagers[0];
			if(logger != null) {
				logger.log(Level.INFO, "X509-Trustmanager initialisiert, Anzahl Zertifikate: " + trustManager.getAcceptedIssuers().length);
			}
			return trustManager;
		}
		catch(KeyStoreException | NoSuchAlgorithmException e) {
			if(logger != null) {
				logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}

	/**
	 * Erstellt einen {@link KeyManager}, der für {@link SSLContext#init(KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)} benötigt wird.
	 * 
	 * @param keyStoreFileName	Der Pfad zum Schlüsselspeicher (Keystore).
	 * @param keyStorePassword	Das Passwort, um auf den Schlüsselspeicher zugreifen zu können.
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link KeyManager} oder <code>null</code> bei einem Fehler.
	 */
	public static KeyManager getKeyManager(String keyStoreFileName, char[] keyStorePassword, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			try(FileInputStream fis = new FileInputStream(keyStoreFileName)) {
				// The file stream is closed before the factory is set up, because the keys are
				// already held in memory by then.
				keyStore.load(fis, keyStorePassword);
			}
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The store password is also used to recover the private keys, so every key entry must
			// share it. Otherwise UnrecoverableKeyException leads to null.
			keyManagerFactory.init(keyStore, keyStorePassword);
			KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
			// Only the first KeyManager is returned and its type is not checked. Unlike the trust
			// manager path, failures here are logged at WARNING rather than SEVERE.
			if(keyManagers.length < 1) {
				if(logger != null) {
					logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung (Keymanager)");
				}
				return null;
			}
			if(logger != null) {
				logger.log(Level.INFO, "Keymanager initialisiert");
			}
			return keyManagers[0];
		}
		catch(IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
			if(logger != null) {
				logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}

	/**
	 * Erstellt einen {@link KeyManager}, der für {@link SSLContext#init(KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)} benötigt wird.
	 * 
	 * @param keyStoreFileName	Der Pfad zum Schlüsselspeicher (Keystore).
	 * @param keyStorePassword	Das Passwort, um auf den Schlüsselspeicher zugreifen zu können.
	 * @param algorithm	Verwendeter Algorithmus (z.B. <code>PKIX</code> oder <code>SunX509</code>).
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link KeyManager} oder <code>null</code> bei einem Fehler.
	 */
	public static KeyManager getKeyManager(String keyStoreFileName, char[] keyStorePassword, String algorithm, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			try(FileInputStream fis = new FileInputStream(keyStoreFileName)) {
				keyStore.load(fis, keyStorePassword);
			}
			// An unknown algorithm name ends in the catch and returns null. A null name makes
			// getInstance throw NullPointerException, which this catch does not handle.
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
			keyManagerFactory.init(keyStore, keyStorePassword);
			KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
			if(keyManagers.length < 1) {
				if(logger != null) {
					logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung (Keymanager)");
				}
				return null;
			}
			if(logger != null) {
				logger.log(Level.INFO, "Keymanager initialisiert");
			}
			return keyManagers[0];
		}
		catch(IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
			if(logger != null) {
				logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}

	/**
	 * Erstellt einen {@link KeyManager}, der für {@link SSLContext#init(KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)} benötigt wird.
	 * 
	 * @param keyStoreData	Der Inhalt zum Schlüsselspeicher (Keystore).
	 * @param keyStorePassword	Das Passwort, um auf den Schlüsselspeicher zugreifen zu können.
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link KeyManager} oder <code>null</code> bei einem Fehler.
	 */
	public static KeyManager getKeyManager(byte[] keyStoreData, char[] keyStorePassword, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			// The data is read from memory, so there is no stream to close.
			keyStore.load(new ByteArrayInputStream(keyStoreData), keyStorePassword);
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, keyStorePassword);
			KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
			if(keyManagers.length < 1) {
				if(logger != null) {
					logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung (Keymanager)");
				}
				return null;
			}
			if(logger != null) {
				logger.log(Level.INFO, "Keymanager initialisiert");
			}
			return keyManagers[0];
		}
		catch(IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
			if(logger != null) {
				logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}

	/**
	 * Erstellt einen {@link KeyManager}, der für {@link SSLContext#init(KeyManager[], javax.net.ssl.TrustManager[], java.security.SecureRandom)} benötigt wird.
	 * 
	 * @param keyStoreData	Der Inhalt zum Schlüsselspeicher (Keystore).
	 * @param keyStorePassword	Das Passwort, um auf den Schlüsselspeicher zugreifen zu können.
	 * @param algorithm	Verwendeter Algorithmus (z.B. <code>PKIX</code> oder <code>SunX509</code>).
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link KeyManager} oder <code>null</code> bei einem Fehler.
	 */
	public static KeyManager getKeyManager(byte[] keyStoreData, char[] keyStorePassword, String algorithm, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			keyStore.load(new ByteArrayInputStream(keyStoreData), keyStorePassword);
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
			keyManagerFactory.init(keyStore, keyStorePassword);
			KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
			if(keyManagers.length < 1) {
				if(logger != null) {
					logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung (Keymanager)");
				}
				return null;
			}
			if(logger != null) {
				logger.log(Level.INFO, "Keymanager initialisiert");
			}
			return keyManagers[0];
		}
		catch(IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
			if(logger != null) {
				logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}

	/**
	 * Erstellt einen {@link SSLContext}, der zum Erzeugen eines {@link javax.net.ssl.HttpsURLConnection} verwendet wird.
	 * 
	 * @param keyManager	Ein {@link KeyManager} oder <code>null</code>, wenn ein solcher nicht benötigt wird.
	 * @param x509TrustManager	Ein {@link X509TrustManager} oder <code>null</code>, wenn ein solcher nicht benötigt wird.
	 * @param logger	Verwendeten Logger oder <code>null</code>.
	 * 
	 * @return	Ein {@link SSLContext} oder <code>null</code> bei einem Fehler.
	 */
	public static SSLContext getSSLContext(KeyManager keyManager, X509TrustManager x509TrustManager, Logger logger) {
		try {
			// "TLS" lets the provider negotiate any enabled TLS version instead of fixing one.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null arrays make init fall back to the highest-priority installed key and trust
			// manager factories. A null x509TrustManager therefore still verifies servers against
			// the default trust material. A null SecureRandom selects the default randomness
			// source.
			sslContext.init(keyManager == null ? null : new KeyManager[] {keyManager}, x509TrustManager == null ? null : new TrustManager[] {x509TrustManager}, null);
			return sslContext;
		}
		catch(KeyManagementException | NoSuchAlgorithmException e) {
			if(logger != null) {
				logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung", e);
			}
			return null;
		}
	}
}
