/*
 * Robolectric tests of SslAccelerator running against the stubbed native proxy and backend. The
 * first test starts the whole SDK and follows termination for localhost: a 503 turns it off,
 * restart brings it back, and a failed TLS handshake turns it off again. The other tests build an
 * accelerator on SdkHost.prepare alone. One checks host patterns; the other checks that
 * AcceleratorInitTask remakes certificates when they are missing or expired. State is shared
 * through the SDK singleton, ShadowCProxyJNI's static fields and the app's files directory.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixmelor.SdkHost;
import com.ixmelor.stubs.ShadowCProxyJNI;
import com.ixmelor.stubs.StubBackend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SslAccelerationTest {
    /**
     * This string is both the keyManager entry name and the file name in the app's files
     * directory, which the blocked-write case relies on.
     */
    static final String SSL_CERT = "com.ixmelor.ssl.sslcert.certificate";

    @Test
    public void sslAccelerationStoresEncryptedKeysAndStopsOnA503OrAnSslFailure() throws Exception {
        SdkHost.initialize(SdkHost.KEY);
        SslAccelerator accelerator = IxmelorSdk.getInstance().sslAccelerator;
        // The shadow reports enabled only once its enableSSL has accepted a key that matches the
        // certificate.
        assertTrue(SdkHost.eventually(ShadowCProxyJNI::sslEnabled));
        File stored = IxmelorSdk.getInstance().context.getFileStreamPath("com.ixmelor.ssl.sslcert.key");
        // The file on disk holds no plain PEM private key, yet readEntry returns one, so the key
        // is transformed when written and restored when read.
        assertFalse(new String(Files.readAllBytes(stored.toPath())).contains("PRIVATE KEY"));
        assertTrue(accelerator.keyManager.readEntry("com.ixmelor.ssl.sslcert.key").contains("PRIVATE KEY"));
        assertTrue(accelerator.shouldTerminate("localhost"));

        String https = "https://localhost:" + StubBackend.httpsPort + "/";
        try (InputStream in = new URL(https + "terminated").openConnection().getInputStream()) {
            assertTrue(new String(in.readAllBytes()).contains("X-Ixmelor="));
        }
        // A 503 must switch termination off on both sides; the shadow's disableSSL clears its key.
        assertEquals(503, ((HttpURLConnection) new URL(https + "busy?status=503").openConnection()).getResponseCode());
        assertFalse(accelerator.shouldTerminate("localhost"));
        assertFalse(ShadowCProxyJNI.sslEnabled());

        accelerator.restart();
        assertTrue(accelerator.shouldTerminate("localhost"));
        // TLS to a server that answers in plain HTTP fails.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Port 0 picks a free loopback port. Every connection gets a plain HTTP 400, and the loop
        // ends when accept throws after the socket is closed.
        Thread plainServer = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        });
        plainServer.setDaemon(true);
        plainServer.start();
        HttpURLConnection plain = (HttpURLConnection) new URL("https://localhost:" + server.getLocalPort() + "/").openConnection();
        // The reply is not a TLS record, so the handshake fails, and that failure alone must stop
        // termination.
        assertThrows(SSLException.class, plain::getResponseCode);
        server.close();
        assertFalse(accelerator.shouldTerminate("localhost"));
    }

    @Test
    public void hostPatternsMatchWholeHostsWithWildcards() throws Exception {
        // The accelerator is built without init, so the test sets hostPatterns and sslEnabled
        // itself; a matching host is refused while sslEnabled is false.
        SslAccelerator accelerator = new SslAccelerator(SdkHost.prepare());
        accelerator.hostPatterns.add(SslAccelerator.hostToPattern("*.Example.com"));
        assertFalse(accelerator.shouldTerminate("a.example.com"));
        accelerator.sslEnabled = true;
        // Matching ignores case, and the wildcard may span several labels. It needs at least one
        // label, though, and a trailing suffix fails because the whole host must match.
        assertTrue(accelerator.shouldTerminate("a.b.EXAMPLE.com"));
        assertFalse(accelerator.shouldTerminate("example.com"));
        assertFalse(accelerator.shouldTerminate("a.example.com.evil.org"));
    }

    @Test
    public void missingOrExpiredCertificatesAreMadeAgainWithTheStoredRoot() throws Exception {
        Application app = SdkHost.prepare();
        SslAccelerator accelerator = new SslAccelerator(app);
        KeyManager keys = accelerator.keyManager;
        // After the first run, keyManager holds generation 3 taken from sslGeneration.
        SessionInitResponse config = new SessionInitResponse(new JSONObject()
                .put("sslHosts", new JSONArray().put("localhost")).put("sslGeneration", 3));
        new AcceleratorInitTask(accelerator, config).run();
        assertEquals(3, keys.getGenNumber());
        String root = keys.readEntry("com.ixmelor.ssl.rootca.key");
        String cert = keys.readEntry(SSL_CERT);

        keys.deleteEntry(SSL_CERT);
        new AcceleratorInitTask(accelerator, config).run();
        assertNotNull(keys.readEntry(SSL_CERT));
        assertNotEquals(cert, keys.readEntry(SSL_CERT));

        // writeEntry is not public, so reflection plants a certificate that expired a day ago.
        ReflectionHelpers.callInstanceMethod(keys, "writeEntry", ReflectionHelpers.ClassParameter.from(String.class, SSL_CERT),
                ReflectionHelpers.ClassParameter.from(String.class, expiredCertificate()));
        assertFalse(KeyManager.isCertificateValid(keys.readCertificate(SSL_CERT)));
        new AcceleratorInitTask(accelerator, config).run();
        assertTrue(KeyManager.isCertificateValid(keys.readCertificate(SSL_CERT)));
        // The remade certificate is signed with the stored root key, not a new root.
        assertEquals(root, keys.readEntry("com.ixmelor.ssl.rootca.key"));
        assertTrue(accelerator.sslEnabled);

        // An entry that cannot be written keeps the old generation, so the next start makes it again.
        File blocked = app.getFileStreamPath(SSL_CERT);
        // delete must come first, because mkdir fails where a file already exists.
        assertTrue(blocked.delete() && blocked.mkdir());
        keys.generateCertificates(4, new String[] {"localhost"});
        assertEquals(3, keys.getGenNumber());
    }

    /**
     * Self-signed RSA certificate valid from now minus 172800000 ms to now minus 86400000 ms (two
     * days ago to one day ago), so it is expired at any current time.
     */
    private static String expiredCertificate() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=localhost");
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 2 * 86400000L),
                    new Date(now - 86400000L), name, key.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        }
        return pem.toString();
    }
}
