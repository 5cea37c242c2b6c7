/*
 * Stand-in for the game's online ranking server, which can't be had here. Plain JDK Java, written
 * from RankView's request and its parseResponse: it answers POST /game/casino/db_view2.php, keeps
 * in memory every entry posted with entry=1, and returns for Daily, Weekly, Monthly and All-Time
 * the number of entries, up to 50 "score,combo,name,flag" rows best first, then the poster's rank
 * in each period by u_id (0 when none), then the display switches osFlag 0 and cheatFlag 1.
 * It serves HTTPS only, with a self-signed certificate for www.rank-server.example that it makes
 * with the JDK's keytool into KEYSTORE (PKCS12, password "rankserver") when that file is missing;
 * a client trusts it by naming the same file as its javax.net.ssl.trustStore.
 * Run: java stubs/rankserver/RankServer.java KEYSTORE [port]   (port 443 when not given)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RankServer {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final long[] PERIOD_MS = {DAY_MS, 7 * DAY_MS, 30 * DAY_MS, Long.MAX_VALUE};

    private record Entry(String name, int score, int combo, int flag, String userId, long time) {
    }

    private static final List<Entry> entries = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        File keystore = new File(args[0]).getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        char[] password = "rankserver".toCharArray();
        if (!keystore.exists()) {
            keystore.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "rankserver", "-keyalg", "RSA", "-dname", "CN=www.rank-server.example",
                    "-ext", "SAN=dns:www.rank-server.example", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "rankserver").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make " + keystore);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/game/casino/db_view2.php", RankServer::handle);
        server.start();
        System.out.println("rank server stand-in listening on port " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        byte[] body = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                body = answer(form).getBytes(StandardCharsets.UTF_8);
                status = 200;
            } catch (NumberFormatException e) {
                status = 400;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static synchronized String answer(Map<String, String> form) {
        String userId = form.getOrDefault("u_id", "");
        long now = System.currentTimeMillis();
        if ("1".equals(form.get("entry"))) {
            int flag = Integer.parseInt(form.getOrDefault("os_id", "0")) | Integer.parseInt(form.getOrDefault("cheat", "0"));
            entries.add(new Entry(form.getOrDefault("uname", ""), Integer.parseInt(form.getOrDefault("cred", "0")),
                    Integer.parseInt(form.getOrDefault("combo", "0")), flag, userId, now));
        }
        StringBuilder out = new StringBuilder();
        int[] ranks = new int[PERIOD_MS.length];
        for (int p = 0; p < PERIOD_MS.length; p++) {
            List<Entry> period = new ArrayList<>();
            for (Entry e : entries) {
                if (now - e.time() < PERIOD_MS[p]) period.add(e);
            }
            period.sort(Comparator.comparingInt(Entry::score).reversed()
                    .thenComparing(Comparator.comparingInt(Entry::combo).reversed())
                    .thenComparingLong(Entry::time));
            int rows = Math.min(50, period.size());
            out.append(period.size()).append(',').append(rows);
            for (int i = 0; i < rows; i++) {
                Entry e = period.get(i);
                out.append(',').append(e.score()).append(',').append(e.combo()).append(',').append(e.name()).append(',').append(e.flag());
            }
            out.append(',');
            for (int i = 0; i < period.size() && ranks[p] == 0; i++) {
                if (period.get(i).userId().equals(userId)) ranks[p] = i + 1;
            }
        }
        for (int rank : ranks) out.append(rank).append(',');
        return out.append("0,1").toString();
    }
}
