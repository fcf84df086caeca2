package com.elverel.connect.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(SSLConfiguration.class);
    private static final boolean FIPS_ENABLED = Boolean.getBoolean("sfdc.enableFips");
    private static final String UBUNTU_SYSTEM_CACERTS_PATH = "/etc/ssl/certs/java/cacerts";
    private static final String REDHAT_SYSTEM_CACERTS_PATH = "/etc/pki/java/cacerts";
    private static final String JAVAX_NET_SSL_TRUST_STORE = "javax.net.ssl.trustStore";
    private static final String JAVAX_NET_SSL_TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType";
    private static final String JAVAX_NET_SSL_TRUST_STORE_PASS = "javax.net.ssl.trustStorePassword";
    /**
     * Evaluated once at class load; -1 when the version cannot be parsed, which the Linux branch
     * treats as older than Java 18.
     */
    private static final int JAVA_MAJOR_VERSION = getJavaMajorVersion();
    private static final int JAVA_18_VERSION = 18;

    /**
     * Set the trust store properties based on OS.
     *
     * BCFKS (FIPS mode, Linux)
     * - RHEL:
     *   /etc/pki/java/cacerts.bcfks
     * - Ubuntu:
     *   /etc/ssl/certs/java/cacerts.bcfks
     * - otherwise:
     *   $JAVA_HOME/lib/security/cacerts.bcfks
     *
     * Linux (no FIPS): JKS before Java 18, PKCS12 from Java 18
     * - RHEL:
     *   /etc/pki/java/cacerts || JRE default
     * - Ubuntu:
     *   /etc/ssl/certs/java/cacerts || JRE default
     *
     * Windows: Windows-ROOT system truststore
     * macOS: JRE cacerts combined with the macOS keychains
     */
    public static void setupTrustStore() {

        // This runs before any early return, so the disabled-algorithm list is relaxed even when a
        // user-supplied or JRE default truststore is kept.
        enableLegacyRSACiphersForJDBC();

        // Get the OS name
        String osName = System.getProperty("os.name").toLowerCase();

        // sfdc.enableFips enables FIPS mode
        if (osName.contains("linux") && FIPS_ENABLED) {
            LOGGER.info("FIPS mode enabled");
        }

        // if the JVM property already exists use that cacert truststore
        if (System.getProperty(JAVAX_NET_SSL_TRUST_STORE) != null) {
            LOGGER.info(
                "Using user-supplied truststore from javax.net.ssl.trustStore: {}",
                System.getProperty(JAVAX_NET_SSL_TRUST_STORE));
            return;
        }

        // if the truststore is set by flag, use the JRE default (unless FIPS mode is enabled, in which
        // case, ignore this flag)
        if (Boolean.getBoolean("tableau.ssl.trustStoreJreDefault")) {
            // The JRE-default flag is honoured everywhere except Linux with FIPS, where the BCFKS
            // store must still be selected.
            if (!osName.contains("linux") || !FIPS_ENABLED) {
                LOGGER.info("Using JRE default truststore per tableau.ssl.trustStoreJreDefault");
                return;
            } else {
                LOGGER.info("Ignoring flag tableau.ssl.trustStoreJreDefault in FIPS mode");
            }
        }

        // Matching is by substring of the lowercased name, so the order of these checks decides
        // which branch wins; an OS matching none of them keeps the JRE defaults unchanged.
        if (osName.contains("win")) {
            // use the system truststore from the OS
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE, "Windows-ROOT");
            LOGGER.info("Using system truststore: Windows-ROOT");
        } else if (osName.contains("mac")) {
            setSSLTrustStoreMac();
        } else if (osName.contains("linux")) {
            // OS is linux based
            setSSLTrustStoreLinux();
        }
    }

    // Removes the TLS_RSA_* wildcard from the list of disabled TLS algorithms so that the JDBC drivers
    // can still use these cipher suites.
    private static void enableLegacyRSACiphersForJDBC() {
        String originalDisabled = Security.getProperty("jdk.tls.disabledAlgorithms");
        if (originalDisabled != null && originalDisabled.contains("TLS_RSA_*")) {
            // The pattern also eats the comma and whitespace before the entry, so "SSLv3,
            // TLS_RSA_*, RC4" becomes "SSLv3, RC4"; when the wildcard is the first entry, only the
            // entry itself is removed and the comma after it remains.
            String modifiedDisabled = originalDisabled.replaceAll(",?\\s*TLS_RSA_\\*", "");
            Security.setProperty("jdk.tls.disabledAlgorithms", modifiedDisabled);
        }
    }

    /**
     * Returns the major version, or -1 when java.version is missing or its leading part is not
     * numeric. "1.8.0_312" gives 8, "11.0.11" gives 11, "17" gives 17.
     */
    public static int getJavaMajorVersion() {
        String version = System.getProperty("java.version");
        if (version == null) {
            return -1;
        }

        try {
            String[] parts = version.split("\\.");
            if (parts.length == 0) {
                return -1;
            }

            // Handle both "1.8.0_312" and "11.0.11" formats
            if (parts[0].equals("1") && parts.length > 1) {
                return Integer.parseInt(parts[1]);
            }

            return Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void setSSLTrustStoreLinux() {
        // In FIPS mode a BCFKS store is required; the RHEL path is preferred, then Ubuntu, then
        // the JDK's own, and startup fails if none exists.
        if (FIPS_ENABLED) {
            Path cacertsBcRhel = Paths.get("/etc/pki/java/cacerts.bcfks");
            Path cacertsBcUbuntu = Paths.get("/etc/ssl/certs/java/cacerts.bcfks");
            Path cacertsBcJdk = Paths.get(System.getProperty("java.home"), "lib/security/cacerts.bcfks");
            if (cacertsBcRhel.toFile().exists()) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, cacertsBcRhel.toString());
            } else if (cacertsBcUbuntu.toFile().exists()) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, cacertsBcUbuntu.toString());
            } else if (cacertsBcJdk.toFile().exists()) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, cacertsBcJdk.toString());
            } else {
                throw new IllegalStateException(String.format("sfdc.enableFips=true but '%s' is not found", cacertsBcJdk));
            }
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE, "BCFKS");
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASS, "changeitchangeit");
        } else {
            // Neither system store exists, so no properties are set and the JRE picks its own
            // cacerts and type.
            if (!Paths.get(REDHAT_SYSTEM_CACERTS_PATH).toFile().exists() && !Paths.get(UBUNTU_SYSTEM_CACERTS_PATH).toFile().exists()) {
                // No known system truststore found; use the JRE default
                LOGGER.info("Using default JRE cacerts truststore");
                return;
            }

            // When both system stores exist, the RHEL one wins.
            if (Paths.get(REDHAT_SYSTEM_CACERTS_PATH).toFile().exists()) {
                // Use cacerts bundled with RedHat
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, REDHAT_SYSTEM_CACERTS_PATH);
            } else {
                // Use cacerts bundled with Ubuntu
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, UBUNTU_SYSTEM_CACERTS_PATH);
            }

            // The store type follows the running Java version: JKS before 18, PKCS12 from 18 on.
            if (JAVA_MAJOR_VERSION < JAVA_18_VERSION) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE, "JKS");
            } else {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE, "PKCS12");
            }
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASS, "changeit");
        }

        LOGGER.info(
            "Using system trust store, type {} at path {}",
            System.getProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE),
            System.getProperty(JAVAX_NET_SSL_TRUST_STORE));
    }

    /**
     * Unlike the other platforms, this replaces the default SSLContext rather than setting
     * trust-store properties, so javax.net.ssl.trustStore stays unset.
     */
    static void setSSLTrustStoreMac() {
        try {
            // Use KeychainStore to read macOS System/Login keychains into KeyStore
            KeyStore keyStore = KeyStore.getInstance("KeychainStore");
            // Loading with null stream and password reads the keychains directly rather than from
            // a file.
            keyStore.load(null, null);

            // Initialize a CompositeX509TrustManager with the keychain-backed KeyStore
            TrustManager[] trustManagers = new TrustManager[] {new CompositeX509TrustManager(keyStore)};

            // Initialize SSLContext with trust managers
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            // Update default SSL context
            SSLContext.setDefault(sslContext);

            // Log SSL store that is being used
            LOGGER.info("Using composite truststore: JRE cacerts + macOS Login/System keychains (System Roots excluded); no javax.net.ssl.trustStore set");
        } catch (Exception e) {
            // Throw exception if any error occurs
            LOGGER.error("Exception thrown while populating SSL certificate from Mac.");
            // Any failure here aborts setup instead of silently falling back to the JRE defaults.
            throw new RuntimeException(e);
        }
    }

    /**
     * X509TrustManager that trusts a certificate chain if any of its trust managers trusts it. It combines
     * the default JRE cacerts trust manager with one backed by the given keystore.
     */
    static class CompositeX509TrustManager implements X509TrustManager {

        private final List<X509TrustManager> m_trustManagers;

        /**
         * Constructor of CompositeX509TrustManager class.
         *
         * @param keystore Keystore whose certificates are trusted in addition to the default cacerts.
         *
         * @throws CertificateException Throws exception if a trust manager cannot be created
         */
        public CompositeX509TrustManager(KeyStore keystore) throws CertificateException {
            // Order matters: the JRE cacerts manager is consulted first, and the keychain manager
            // only if it rejects the chain.
            m_trustManagers =
                Collections.unmodifiableList(
                    Arrays.asList(
                        getTrustManager(TrustManagerFactory.getDefaultAlgorithm(), null),
                        getTrustManager(TrustManagerFactory.getDefaultAlgorithm(), keystore)));
        }

        /**
         * Implements the client authentication method.
         *
         * @param chain An array of X.509 certificates presented by the client.
         *
         * @param authType The authentication type based on the client certificate.
         *
         * @throws CertificateException Throws exception if none of the trust managers trust the chain.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
            // A chain is accepted as soon as one manager accepts it; each rejection is swallowed,
            // and only when all reject is a new exception thrown, which drops the individual
            // causes.
            for (X509TrustManager trustManager : m_trustManagers) {
                try {
                    trustManager.checkClientTrusted(chain, authType);
                    return;
                } catch (CertificateException ignored) {
                    // try the next trust manager
                }
            }
            throw new CertificateException("None of the TrustManagers trust this certificate chain");
        }

        /**
         * Implements the server authentication method.
         *
         * @param chain An array of X.509 certificates presented by the server.
         *
         * @param authType The key exchange algorithm used.
         *
         * @throws CertificateException Throws exception if none of the trust managers trust the chain.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
            for (X509TrustManager trustManager : m_trustManagers) {
                try {
                    trustManager.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException ignored) {
                    // try the next trust manager
                }
            }
            throw new CertificateException("None of the TrustManagers trust this certificate chain");
        }

        /**
         * @return Return an array of accepted issuer X.509 certificates.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The union of both managers' issuers; a certificate present in both appears twice.
            List<X509Certificate> certificates = new ArrayList<>();
            for (X509TrustManager trustManager : m_trustManagers) {
                Collections.addAll(certificates, trustManager.getAcceptedIssuers());
            }
            return certificates.toArray(new X509Certificate[0]);
        }

        /**
         * Private function that retrieves the X509TrustManager for the input algorithm and
         * keystore.
         *
         * @throws CertificateException Throws exception if any error occurs.
         *
         * @param algorithm Trust manager factory algorithm.
         *
         * @param keystore Certificate storage used to initialize the trust manager; null for the default.
         */
        private X509TrustManager getTrustManager(String algorithm, KeyStore keystore)
            throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
                factory.init(keystore);
                // Throws NoSuchElementException when the factory yields no X509TrustManager, which
                // the catch below wraps as a CertificateException.
                return (X509TrustManager) Arrays.stream(factory.getTrustManagers())
                    .filter(
                        trustManager ->
                            trustManager instanceof X509TrustManager) // Find X509TrustManager in input object
                    .findFirst()
                    .get();
            } catch (Exception e) {
                // Throw exception if any error occurs
                throw new CertificateException("Failed to retrieve TrustManager", e);
            }
        }
    }
}
