/*
 * All state is static and shared by every caller. init starts a single LocalProxy that shutdown
 * stops, setValue and setString fill the options map that getValueByString reads, and enableSSL
 * and disableSSL set or clear the key that sslEnabled reports. The metrics, suspension and
 * listener hooks have empty bodies, so nothing calls back into Java from this side.
 */
package com.ixmelor.stubs;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library cproxy: a Robolectric shadow of CProxyJNI's native methods. It
 * runs LocalProxy, keeps the options it is given, answers how it treats a host from them, and makes
 * the SSL keys and certificates with BouncyCastle.
 */
@Implements(CProxyJNI.class)
public class ShadowCProxyJNI {
    static final Map<Integer, Object> options = new ConcurrentHashMap<>();
    static volatile LocalProxy proxy;
    static volatile String clientKey;
    static volatile String[] servers;
    static volatile long serverTime;
    static volatile String[] tlsProxies;
    static volatile String sslKey;

    @Implementation
    protected static synchronized int init() {
        if (proxy == null) {
            try {
                proxy = new LocalProxy();
            } catch (IOException e) {
                return -1;
            }
        }
        return 0;
    }

    @Implementation
    protected static synchronized int shutdown() {
        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }
        return 0;
    }

    @Implementation
    protected static int getPort() {
        LocalProxy running = proxy;
        return running == null ? 0 : running.port();
    }

    /** The host lists through which LocalProxy forwarded requests and opened tunnels. */
    public static List<String> routed() {
        return LocalProxy.routed;
    }

    @Implementation
    protected static int setValue(int item, int value) {
        options.put(item, value);
        return 0;
    }

    @Implementation
    protected static void setString(int item, String value) {
        options.put(item, value);
    }

    @Implementation
    protected static void setClientKey(String key) {
        clientKey = key;
    }

    @Implementation
    protected static boolean setServerList(String[] list) {
        servers = list;
        return true;
    }

    @Implementation
    protected static void setServerTime(long time) {
        serverTime = time;
    }

    @Implementation
    protected static boolean setTLSProxyList(String[] list) {
        tlsProxies = list;
        return list.length > 0;
    }

    @Implementation
    protected static void setReportMetricsInfo(String className, String methodName) {
    }

    @Implementation
    protected static void setReportSuspendedInfo(String className, String methodName) {
    }

    @Implementation
    protected static void reportMetricsPlaceholder(int requestId, String host, int connectPhase, String url,
            int method, int statusCode, long[] timings, long[] metadata, long[] stats,
            long[] ssl, String requestData) {
    }

    @Implementation
    protected static void reportSuspendedPlaceholder(String requestData, String suspendedMsg) {
    }

    @Implementation
    protected static void refreshListener() {
    }

    /**
     * Operation 1: 1 when the proxy accelerates the host (option 1 is 0, the whitelist of option
     * 7 holds it and the blacklist of option 8 does not), else 0.
     */
    @Implementation
    protected static int getValueByString(int op, String host) {
        if (op != 1 || !Integer.valueOf(0).equals(options.get(1))) {
            return 0;
        }
        boolean listed = options.containsKey(7) ? matches(options.get(7), host) : true;
        return listed && !matches(options.get(8), host) ? 1 : 0;
    }

    private static boolean matches(Object list, String host) {
        if (list == null || host == null) {
            return false;
        }
        for (String rule : list.toString().split(",")) {
            if (!rule.isEmpty() && host.toLowerCase().matches(rule.trim().toLowerCase().replace(".", "\\.").replace("*", ".+"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses the SSL key, root key and root certificate it is given, makes what is missing, and
     * returns [SSL key, root key or null when reused, SSL certificate for the domains, root
     * certificate or null when reused], all PEM.
     */
    @Implementation
    protected static String[] genKeysAndCerts(String[] domains, String sslKeyPem, String rootKeyPem,
            String rootCaPath, String rootCertPem) {
        try {
            KeyPair rootKey = rootKeyPem == null ? newKeyPair() : readKeyPair(rootKeyPem);
            X509Certificate rootCert = rootKeyPem == null || rootCertPem == null
                    ? certificate("CN=Ixmelor Root CA", rootKey.getPublic(), "CN=Ixmelor Root CA", rootKey.getPrivate(), true, null)
                    : (X509Certificate) readPem(rootCertPem);
            KeyPair key = sslKeyPem == null ? newKeyPair() : readKeyPair(sslKeyPem);
            X509Certificate cert = certificate("CN=" + domains[0], key.getPublic(),
                    rootCert.getSubjectX500Principal().getName(), rootKey.getPrivate(), false, domains);
            return new String[]{pem(key.getPrivate()), rootKeyPem == null ? pem(rootKey.getPrivate()) : null,
                    pem(cert), rootKeyPem == null || rootCertPem == null ? pem(rootCert) : null};
        } catch (Exception e) {
            return null;
        }
    }

    /** 0 when the key (first) and the certificate (second) hold the same public key, else 101. */
    @Implementation
    protected static int enableSSL(String keyPem, String certPem) {
        try {
            PublicKey certKey = ((X509Certificate) readPem(certPem)).getPublicKey();
            if (readKeyPair(keyPem).getPublic().equals(certKey)) {
                sslKey = keyPem;
                return 0;
            }
        } catch (Exception e) {
            // not a key and a certificate
        }
        return 101;
    }

    @Implementation
    protected static int disableSSL() {
        sslKey = null;
        return 0;
    }

    /** Whether SSL termination is enabled. */
    public static boolean sslEnabled() {
        return sslKey != null;
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate valid from now for a year, with the given names as DNS or IP names. */
    static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
            boolean ca, String[] names) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now - 60000L), new Date(now + 365L * 86400000L), new X500Name(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (names != null) {
            List<GeneralName> altNames = new ArrayList<>();
            for (String name : names) {
                altNames.add(new GeneralName(name.matches("[0-9.]+") ? GeneralName.iPAddress : GeneralName.dNSName, name));
            }
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(altNames.toArray(new GeneralName[0])));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    static String pem(Object object) throws IOException {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }

    private static Object readPem(String pem) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object object = parser.readObject();
            if (object instanceof org.bouncycastle.cert.X509CertificateHolder) {
                return new JcaX509CertificateConverter().getCertificate((org.bouncycastle.cert.X509CertificateHolder) object);
            }
            return object;
        }
    }

    private static KeyPair readKeyPair(String pem) throws Exception {
        return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) readPem(pem));
    }
}
