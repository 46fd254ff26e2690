package ru.renrerel.playzay;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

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

    /** Serves the config page as the change leaves it. */
    static void config(UnaryOperator<String> change) throws IOException {
        Path config = Files.createTempFile("config", ".html");
        config.toFile().deleteOnExit();
        Files.writeString(config, change.apply(Files.readString(SiteServer.DIR.resolve("config.html"))));
        server.config = config;
    }

    static void down() throws IOException {
        server.stop();
    }

    private Site() {
    }
}
