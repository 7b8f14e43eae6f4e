// Starts the server stand-ins (the backend with its media and Pushy's API, and Ably's realtime service)
// once per JVM on free ports of 127.0.0.1, and points the app's settings and the Pushy SDK at them.
package com.taldarel.stubs;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import me.pushy.sdk.util.PushyCertificateManager;
import me.pushy.sdk.util.PushySingleton;

public class StandIns {

    /**
     * Starts the stand-ins and sets the system properties Constants reads; call it before any app
     * class touches Constants. A second call, from any class loader of the same JVM, does nothing.
     */
    public static synchronized void start() {
        if (System.getProperty("StandIns.pushyEndpoint") != null) return;
        final Exception[] failure = new Exception[1];
        // Started from a daemon thread, so the servers' threads are daemons too and never keep the JVM alive.
        Thread starter = new Thread(() -> {
            try {
                BackendStandIn backend = new BackendStandIn(new File(System.getProperty("user.dir"), "stubs/server"));
                backend.start();
                int ablyPort;
                try (ServerSocket s = new ServerSocket(0)) { ablyPort = s.getLocalPort(); }
                new AblyStandIn(ablyPort).start();
                String base = "http://127.0.0.1:" + backend.port();
                System.setProperty("serverUrl", base + "/app_server_android.php");
                System.setProperty("exerciseVideoPath", base + "/exercises/");
                System.setProperty("customExerciseVideoPath", base + "/custom/");
                System.setProperty("backgroundPath", base + "/backgrounds/");
                System.setProperty("AblyRealtimeHost", "127.0.0.1");
                System.setProperty("AblyRealtimePort", Integer.toString(ablyPort));
                System.setProperty("StandIns.pushyKeystore", backend.keystore().getPath());
                System.setProperty("StandIns.pushyEndpoint", "https://127.0.0.1:" + backend.pushyPort());
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            failure[0] = e;
        }
        if (failure[0] != null) throw new IllegalStateException("stand-ins failed to start", failure[0]);
    }

    /**
     * Points the Pushy SDK of this context at the stand-in: the API endpoint (the preference
     * Pushy.setEnterpriseConfig writes), an MQTT endpoint on 127.0.0.1, and trust in the
     * stand-in's self-signed certificate (the SDK's enterprise-certificate route).
     */
    public static void pointPushyAt(Context context) {
        start();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("StandIns.pushyKeystore"))) {
                keys.load(in, BackendStandIn.KEYSTORE_PASSWORD.toCharArray());
            }
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            PushyCertificateManager.mSocketFactory = ssl.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException("no trust for the Pushy stand-in", e);
        }
        String endpoint = System.getProperty("StandIns.pushyEndpoint");
        PushySingleton.getSettings(context).edit()
                .putString("pushyEnterpriseAPIEndpoint", endpoint)
                .putString("pushyEnterpriseMQTTEndpoint", endpoint.replace("https://", "ssl://"))
                .putString("pushyEnterpriseCertificate", "standin")
                .commit();
    }
}
