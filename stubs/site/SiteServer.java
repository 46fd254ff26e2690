// Stand-in for the remote config page and the music site, which can't be reached here. A JDK-only
// HTTP proxy on 127.0.0.1: whatever host a request names, it answers from its own routes, and it
// serves CONNECT tunnels over TLS with a self-signed certificate made by keytool. The app's JVM
// points http(s).proxyHost/Port and javax.net.ssl.trustStore at it (see README.md).
// Run alone: java stubs/site/SiteServer.java [port]   (from the project's root)
package site;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SiteServer {

    public static final Path DIR = Paths.get("stubs", "site");
    /** The key and certificate the tunnels use; the app's JVM trusts it as its trust store. */
    public static final File KEY_FILE = DIR.resolve("site.p12").toFile();
    public static final String KEY_PASSWORD = "stand-in";
    static final int PAGE_SIZE = 3;

    private final ServerSocket server;
    private final SSLContext tls;
    private final List<String[]> catalogue = new ArrayList<>();
    /** The config page it serves. */
    public Path config = DIR.resolve("config.html");

    public static void main(String[] args) throws Exception {
        SiteServer site = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in site: proxy on 127.0.0.1:" + site.port() + ", trust store " + KEY_FILE);
        Thread.currentThread().join();
    }

    /** Starts the server on the port (0: any free one) in a daemon thread. */
    public static SiteServer start(int port) throws Exception {
        SiteServer site = new SiteServer(port);
        Thread accept = new Thread(site::acceptAll, "stand-in site");
        accept.setDaemon(true);
        accept.start();
        return site;
    }

    private SiteServer(int port) throws Exception {
        for (String line : Files.readAllLines(DIR.resolve("catalogue.txt"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isBlank()) catalogue.add(line.split("\\|"));
        }
        if (!KEY_FILE.exists()) makeKey();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_FILE)) {
            keys.load(in, KEY_PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, KEY_PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    private static void makeKey() throws Exception {
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=drive.google.com", "-ext", "SAN=dns:drive.google.com,dns:zaycev.net",
                "-storetype", "PKCS12", "-keystore", KEY_FILE.getPath(),
                "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void acceptAll() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread serve = new Thread(() -> serve(socket), "stand-in site request");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String[] request = readHead(plain.getInputStream());
            // Only the method and target are used and the method is never checked, so a HEAD
            // request gets the same body as a GET, unlike HTTP, where a HEAD response carries no
            // body, and a body sent with a POST is left unread.
            if (request[0].equals("CONNECT")) {
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // A real proxy would relay the tunnel's bytes to the host that CONNECT names; this
                // stub ends the TLS session itself, answers only the first request inside it and
                // then closes, so the client can't send a second request over the same connection.
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                secure.setUseClientMode(false);
                secure.startHandshake();
                answer(readHead(secure.getInputStream())[1], secure.getOutputStream());
                secure.close();
            } else {
                answer(request[1], plain.getOutputStream());
            }
        } catch (Exception ignored) {
            // The client went away or sent nothing readable: nothing more to do for it.
        }
    }

    /** Method and target of the request line; the headers are read byte by byte and dropped. */
    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            byte[] bytes = head.toByteArray();
            int n = bytes.length;
            if (n >= 4 && bytes[n - 4] == '\r' && bytes[n - 3] == '\n' && bytes[n - 2] == '\r' && bytes[n - 1] == '\n') break;
        }
        String[] line = head.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0].split(" ");
        if (line.length < 2) throw new IOException("no request line");
        return line;
    }

    private void answer(String target, OutputStream out) throws IOException {
        URI uri = URI.create(target);
        String path = uri.getRawPath(), query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        Matcher m;
        // The same config file is served whatever query /uc carries, unlike Google Drive, where
        // the id parameter picks which file is returned.
        if (path.equals("/uc")) {
            send(out, 200, "text/html; charset=utf-8", Files.readAllBytes(config));
        } else if (path.equals("/search.html")) {
            send(out, 200, "text/html; charset=utf-8", search(param(query, "query_search"), param(query, "page")).getBytes(StandardCharsets.UTF_8));
        } else if ((m = Pattern.compile("/track/(\\d+)\\.json").matcher(path)).matches() && track(m.group(1)) != null) {
            String json = "{\"url\": \"http://zaycev.net/mp3/" + m.group(1) + ".mp3\"}";
            send(out, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if ((m = Pattern.compile("/mp3/(\\d+)\\.mp3").matcher(path)).matches() && track(m.group(1)) != null) {
            byte[] mp3 = mp3(track(m.group(1)));
            send(out, mp3.length > 0 ? 200 : 204, "audio/mpeg", mp3);
        } else if ((m = Pattern.compile("/pages/(\\d+)\\.shtml").matcher(path)).matches() && track(m.group(1)) != null) {
            send(out, 200, "text/html; charset=utf-8", songPage(track(m.group(1))).getBytes(StandardCharsets.UTF_8));
        } else {
            // Every other path, and any track id that catalogue.txt does not list, gets a plain
            // 404.
            send(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 204 ? " No Content" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private String[] track(String id) {
        for (String[] track : catalogue) if (track[0].equals(id)) return track;
        return null;
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A results page: the tracks whose names hold every word of the query, PAGE_SIZE a page. */
    private String search(String query, String page) {
        List<String[]> hits = new ArrayList<>();
        for (String[] track : catalogue) {
            boolean all = !query.isBlank();
            for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) all &= track[1].toLowerCase(Locale.ROOT).contains(word);
            if (all) hits.add(track);
        }
        int number = page.isEmpty() ? 1 : Integer.parseInt(page), pages = (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        StringBuilder body = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Поиск</title></head><body>\n");
        for (String[] track : hits.subList(Math.min((number - 1) * PAGE_SIZE, hits.size()), Math.min(number * PAGE_SIZE, hits.size()))) {
            int seconds = Integer.parseInt(track[2]);
            body.append("<div class=\"musicset-track\" data-url=\"/track/").append(track[0]).append(".json\">")
                    .append("<div class=\"musicset-track__track-name\"><a href=\"/pages/").append(track[0]).append(".shtml\">")
                    .append(html(track[1])).append("</a></div>")
                    .append(String.format("<div class=\"musicset-track__duration\">%02d:%02d</div></div>\n", seconds / 60, seconds % 60));
        }
        if (pages > 1) {
            body.append("<div class=\"pager\">");
            String link = "/search.html?query_search=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&amp;page=";
            for (int i = 1; i <= pages; i++) if (i != number) body.append("<a href=\"").append(link).append(i).append("\">").append(i).append("</a> ");
            if (number < pages) body.append("<a href=\"").append(link).append(number + 1).append("\">Следующая</a>");
            body.append("</div>\n");
        }
        return body.append("</body></html>\n").toString();
    }

    private String songPage(String[] track) {
        int seconds = Integer.parseInt(track[2]), kbps = Integer.parseInt(track[3]);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(track[1]) + "</title></head><body>\n"
                + "<h1>" + html(track[1]) + "</h1>\n"
                + String.format("<p class=\"audiotrack__duration\">Длительность: %02d:%02d:%02d</p>\n", seconds / 3600, seconds / 60 % 60, seconds % 60)
                + String.format(Locale.ROOT, "<p class=\"audiotrack__size\">Размер: %.2f MB</p>\n", mp3Length(seconds, kbps) / 1024.0 / 1024.0)
                + "<p class=\"audiotrack__bitrate\">Битрейт: " + kbps + " kbps</p>\n</body></html>\n";
    }

    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    /** Frames of 1152 samples at 48 kHz last 24 ms and take 3 bytes a kbps each. */
    private static int mp3Length(int seconds, int kbps) {
        return seconds * 1000 / 24 * 3 * kbps;
    }

    /** Silent MPEG-1 Layer III, mono at 48 kHz: frame headers with empty side info and data. */
    private static byte[] mp3(String[] track) {
        int seconds = Integer.parseInt(track[2]), kbps = Integer.parseInt(track[3]), frame = 3 * kbps;
        int index = 0;
        while (BITRATES[index] != kbps) index++;
        byte[] data = new byte[mp3Length(seconds, kbps)];
        for (int at = 0; at < data.length; at += frame) {
            data[at] = (byte) 0xFF;
            data[at + 1] = (byte) 0xFB;
            data[at + 2] = (byte) (index << 4 | 1 << 2);
            data[at + 3] = (byte) 0xC0;
        }
        return data;
    }
}
