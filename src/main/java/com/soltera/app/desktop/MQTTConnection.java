package com.soltera.app.desktop;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT client over TLS to ssl://broker:port. The broker is trusted through the CA certificate, and
 * the client authenticates with its certificate and PKCS#8 private key, all read from PEM files.
 * Failures are logged, never thrown, and the client object exists even when connecting fails.
 */
public class MQTTConnection {

    /**
     * The same array must be passed to setKeyEntry and to kmf.init, or the key manager cannot
     * recover the private key.
     */
    private static final char[] KEY_STORE_PASS = "mqtt".toCharArray();

    MqttClient client;
    /**
     * Becomes true only after client.connect returns; only connectBroker and diconnect change it.
     */
    boolean connected = false;

    private final String caFile;
    private final String clientCrtFile;
    private final String clientKeyFile;

    public MQTTConnection(String broker, String port, String caFile, String clientCrtFile, String clientKeyFile,
            String clientId) {
        this.caFile = caFile;
        this.clientCrtFile = clientCrtFile;
        this.clientKeyFile = clientKeyFile;
        try {
            // MemoryPersistence keeps in-flight QoS 1 and 2 state only in memory, so that state is
            // lost when the process exits.
            client = new MqttClient("ssl://" + broker + ":" + port, clientId, new MemoryPersistence());
        } catch (MqttException ex) {
            Logger.getLogger(MQTTConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void connectBroker() {
        try {
            MqttConnectOptions options = new MqttConnectOptions();
            // A clean session drops the broker's earlier subscriptions for this client id, so
            // topics must be subscribed again after every connect.
            options.setCleanSession(true);
            if (!Globals.MQTT_USER.isEmpty()) {
                options.setUserName(Globals.MQTT_USER);
            }
            if (!Globals.MQTT_PASS.isEmpty()) {
                options.setPassword(Globals.MQTT_PASS.toCharArray());
            }
            // The custom socket factory checks the broker against caFile alone, not against the
            // JVM's default trust store.
            options.setSocketFactory(createSslContext().getSocketFactory());
            client.connect(options);
            connected = true;
        } catch (MqttException | IOException | GeneralSecurityException ex) {
            connected = false;
            Logger.getLogger(MQTTConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private SSLContext createSslContext() throws IOException, GeneralSecurityException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        try (FileInputStream in = new FileInputStream(caFile)) {
            trustStore.setCertificateEntry("ca", cf.generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        Certificate clientCert;
        try (FileInputStream in = new FileInputStream(clientCrtFile)) {
            clientCert = cf.generateCertificate(in);
        }
        // PKCS#8 PEM ("BEGIN PRIVATE KEY"): the Base64 text between the header and footer lines.
        String pem = new String(Files.readAllBytes(Paths.get(clientKeyFile)), StandardCharsets.US_ASCII);
        // Removes the BEGIN/END lines and all whitespace to leave plain Base64. A "BEGIN RSA
        // PRIVATE KEY" file passes this step but is not PKCS#8, so generatePrivate then throws.
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        // The key algorithm comes from the client certificate's public key, so an RSA certificate
        // needs an RSA key and an EC certificate an EC key.
        PrivateKey key = KeyFactory.getInstance(clientCert.getPublicKey().getAlgorithm())
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", key, KEY_STORE_PASS, new Certificate[]{clientCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASS);

        // Globals.TLS names the protocol; the null third argument leaves the random source to the
        // platform default.
        SSLContext context = SSLContext.getInstance(Globals.TLS);
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(callback);
    }

    public MqttClient getClient() {
        return client;
    }

    public void subscription(String topic, int qos) {
        try {
            client.subscribe(topic, qos);
        } catch (MqttException ex) {
            Logger.getLogger(MQTTConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void unsubscribe(String topic) {
        try {
            client.unsubscribe(topic);
        } catch (MqttException ex) {
            Logger.getLogger(MQTTConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void diconnect() {
        try {
            if (connected) {
                client.disconnect();
            }
        } catch (MqttException ex) {
            Logger.getLogger(MQTTConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Cleared even when disconnect threw, so a later call does not try again.
        connected = false;
    }
}
