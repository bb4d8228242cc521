/*
 * Builds one TLS setup for the whole JVM and hands out Jersey REST clients that use it. init()
 * first fills in networking system properties that are not already set. It then builds an
 * SSLContext and installs it as the JVM default. That context trusts a server chain if any one
 * source accepts it: the JDK's default store, the certificates bundled on the classpath, or the
 * operating system's root store. newJerseyClient() always calls init() first, so the context
 * exists before any client is built. sharedClient() builds one such client lazily and returns the
 * same instance afterwards.
 */
package solridor.util;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * Configuración SSL/TLS compartida para las conexiones HTTPS de la app.
 *
 * Estrategia: confiar en el store por defecto del JDK + certificados bundled +
 * trust stores del SO (Windows-ROOT / KeychainStore).
 */
public final class SslConfiguration {

    /**
     * Classpath resource paths read by getBundledTrustManager; a path that is not found is skipped
     * instead of failing the build.
     */
    private static final String[] BUNDLED_CERTS = {
        "/solridor/resources/certs/globalsign-alphassl-r6-2025.cer",
        "/solridor/resources/certs/globalsign-root-r6.cer"
    };

    /**
     * Guarded by the synchronized init(); sslContext stays null if building the custom context
     * threw, and callers check for that.
     */
    private static boolean initialized = false;
    private static SSLContext sslContext;
    /**
     * Volatile so the unsynchronized first read in sharedClient() sees a fully built client
     * published by another thread.
     */
    private static volatile Client sharedClient;

    private SslConfiguration() {
    }

    /** Configura propiedades del sistema y el SSLContext default. Idempotente. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // Set before the build, so a failed build is not retried on later calls and the JVM keeps
        // the JDK's default context.
        initialized = true;

        // Each property is written only when absent, so a value passed with -D on the command line
        // wins. This one lets the JDK's path validator fetch missing intermediate certificates
        // through the certificate's AIA extension.
        if (System.getProperty("com.sun.security.enableAIAcaIssuers") == null) {
            System.setProperty("com.sun.security.enableAIAcaIssuers", "true");
        }
        if (System.getProperty("https.protocols") == null) {
            System.setProperty("https.protocols", "TLSv1.2");
        }
        if (System.getProperty("jdk.tls.client.protocols") == null) {
            // Together with https.protocols, this limits client handshakes to TLS 1.2.
            System.setProperty("jdk.tls.client.protocols", "TLSv1.2");
        }
        if (System.getProperty("http.keepAlive") == null) {
            System.setProperty("http.keepAlive", "true");
        }
        if (System.getProperty("http.maxConnections") == null) {
            // Caps the idle keep-alive connections that HttpURLConnection keeps per destination at
            // 20.
            System.setProperty("http.maxConnections", "20");
        }
        if (System.getProperty("sun.net.http.error.stream.enableBuffering") == null) {
            System.setProperty("sun.net.http.error.stream.enableBuffering", "true");
        }

        try {
            sslContext = buildSslContext();
            // Replaces what SSLContext.getDefault() returns for the whole JVM, not only for the
            // clients built here.
            SSLContext.setDefault(sslContext);
            AppFileLogger.info("SslConfiguration", "SSL configurado correctamente.");
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so startup continues with the default
            // context.
            AppFileLogger.severe("SslConfiguration",
                    "No se pudo configurar SSL personalizado; se usará el predeterminado.", ex);
        }
    }

    /**
     * Un cliente Jersey compartido por toda la app, construido una sola vez y
     * reutilizado.
     */
    public static Client sharedClient() {
        // Copying to a local means the common path, where a client already exists, reads the
        // volatile field once.
        Client client = sharedClient;
        if (client == null) {
            synchronized (SslConfiguration.class) {
                // Checked again under the lock, so two threads that both saw null build only one
                // client.
                if (sharedClient == null) {
                    sharedClient = newJerseyClient();
                }
                client = sharedClient;
            }
        }
        return client;
    }

    /** Cliente Jersey con timeouts y, si aplica, el SSLContext personalizado. */
    public static Client newJerseyClient() {
        // Must run first; it is what fills sslContext.
        init();
        try {
            ClientBuilder builder = ClientBuilder.newBuilder()
                    .property("jersey.config.client.connectTimeout", CONNECT_TIMEOUT_MS)
                    .property("jersey.config.client.readTimeout", READ_TIMEOUT_MS);
            if (sslContext != null) {
                return builder.sslContext(sslContext).build();
            }
            return builder.build();
        } catch (Exception ex) {
            AppFileLogger.severe("SslConfiguration", "No se pudo crear cliente Jersey con SSL personalizado.", ex);
            // This fallback client has neither the custom context nor the timeouts.
            return ClientBuilder.newClient();
        }
    }

    /** Timeouts de conexión/lectura para llamadas REST, en milisegundos. */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    /**
     * 15_000 ms is 15 seconds to connect; 120_000 ms is 2 minutes to wait for a response.
     */
    private static final int READ_TIMEOUT_MS = 120_000;

    private static SSLContext buildSslContext() throws Exception {
        List<X509TrustManager> managers = new ArrayList<X509TrustManager>();
        // The composite tries its delegates in insertion order: JDK default, then bundled, then OS
        // stores.
        managers.add(getDefaultTrustManager());
        managers.add(getBundledTrustManager());
        managers.addAll(getOsTrustManagers());
        X509TrustManager compositeTrustManager = new CompositeX509TrustManager(managers);
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered during the handshake.
        sc.init(null, new TrustManager[]{compositeTrustManager}, new SecureRandom());
        return sc;
    }

    private static X509TrustManager getDefaultTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JDK's own default trust store.
        tmf.init((KeyStore) null);
        return extractX509TrustManager(tmf);
    }

    private static X509TrustManager getBundledTrustManager() throws Exception {
        KeyStore bundledStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty in-memory store for the certificates to go into.
        bundledStore.load(null, null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        int index = 0;
        for (String path : BUNDLED_CERTS) {
            InputStream is = SslConfiguration.class.getResourceAsStream(path);
            if (is == null) {
                continue;
            }
            try {
                Certificate cert = cf.generateCertificate(is);
                // The index advances only for certificates actually loaded; if the first resource
                // is missing, the second becomes "bundled-0".
                bundledStore.setCertificateEntry("bundled-" + (index++), cert);
            } finally {
                is.close();
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(bundledStore);
        return extractX509TrustManager(tmf);
    }

    private static List<X509TrustManager> getOsTrustManagers() {
        List<X509TrustManager> managers = new ArrayList<X509TrustManager>();
        // The empty default keeps toLowerCase() from failing when os.name is unset. Any OS that
        // matches neither branch adds no managers.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            managers.addAll(loadOsTrustManagers("Windows-ROOT"));
        } else if (os.contains("mac")) {
            managers.addAll(loadOsTrustManagers("KeychainStore"));
        }
        return managers;
    }

    private static List<X509TrustManager> loadOsTrustManagers(String storeType) {
        List<X509TrustManager> managers = new ArrayList<X509TrustManager>();
        try {
            KeyStore store = KeyStore.getInstance(storeType);
            // These store types read from the OS itself, so no stream or password is given.
            store.load(null, null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            managers.add(extractX509TrustManager(tmf));
        } catch (Exception ex) {
            // The failure is only logged, and an empty list is returned, so the default and
            // bundled managers still apply.
            AppFileLogger.warning("SslConfiguration",
                    "No se pudo cargar trust store del SO (" + storeType + "): " + ex.getMessage());
        }
        return managers;
    }

    private static X509TrustManager extractX509TrustManager(TrustManagerFactory tmf) {
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        // Thrown if the factory yields no X509TrustManager; from init() it ends in the logged
        // fallback.
        throw new IllegalStateException("No se encontró un X509TrustManager.");
    }

    /**
     * Trusts a chain if any delegate trusts it. If all delegates reject it, the exception from the
     * last one tried is rethrown.
     */
    private static final class CompositeX509TrustManager implements X509TrustManager {
        private final X509TrustManager[] delegates;

        private CompositeX509TrustManager(List<X509TrustManager> managers) {
            delegates = managers.toArray(new X509TrustManager[managers.size()]);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateException last = null;
            for (X509TrustManager delegate : delegates) {
                try {
                    delegate.checkClientTrusted(chain, authType);
                    return;
                } catch (CertificateException ex) {
                    last = ex;
                }
            }
            // The generic exception is reached only with no delegates at all; buildSslContext
            // always supplies at least two.
            throw last != null ? last : new CertificateException("Certificado de cliente no confiable.");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateException last = null;
            for (X509TrustManager delegate : delegates) {
                try {
                    delegate.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException ex) {
                    last = ex;
                }
            }
            throw last != null ? last : new CertificateException("Certificado de servidor no confiable.");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Issuers from all delegates are concatenated without removing duplicates, so a root
            // present in several stores appears several times.
            List<X509Certificate> issuers = new ArrayList<X509Certificate>();
            for (X509TrustManager delegate : delegates) {
                for (X509Certificate issuer : delegate.getAcceptedIssuers()) {
                    issuers.add(issuer);
                }
            }
            return issuers.toArray(new X509Certificate[issuers.size()]);
        }
    }
}
