package ru.renrerel.playzay;

import java.io.IOException;

import site.SiteServer;

/**
 * Starts the stand-in site (stubs/site) and points this JVM's proxy and trust store settings at
 * it, so that the app's own addresses reach it.
 */
final class Site {

    static SiteServer server;

    static void up() throws Exception {
        server = SiteServer.start(0);
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
        }
        System.setProperty("javax.net.ssl.trustStore", SiteServer.KEY_FILE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", SiteServer.KEY_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    static void down() throws IOException {
        server.stop();
    }

    private Site() {
    }
}
