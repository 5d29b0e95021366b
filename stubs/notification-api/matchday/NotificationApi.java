/*
 * Working replacement of the site's notification API
 * (https://m.matchday.example/notification_api.asp), a server that can't be
 * had here. It serves HTTPS on this machine with the given key store; a hosts
 * file points m.matchday.example at 127.0.0.1. It holds the notifications that
 * a run or test adds per player id and answers:
 *   ?jog_id=ID  the player's notifications not read yet, as XML, each with the
 *               server's current date and time at the moment it answers;
 *   ?action=1&jog_id=..&id=..&date=dd/MM/yyyy&time=HHmm&type=..  marks that
 *               notification read.
 */
package matchday;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NotificationApi {

    public static final String PATH = "/notification_api.asp";

    private static class Notification {
        long id;
        int type;
        String title;
        String desc;
        int noTimeCheck;
        int unread;
        Date date;
        boolean read;
    }

    private final Map<String, List<Notification>> notifications = new HashMap<>();
    private HttpsServer server;

    /** Serves on address with the PKCS12 key store at keyStorePath. */
    public void start(InetSocketAddress address, String keyStorePath, String password)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void add(String playerId, long id, int type, String title, String desc,
            int noTimeCheck, int unread, Date date) {
        Notification n = new Notification();
        n.id = id;
        n.type = type;
        n.title = title;
        n.desc = desc;
        n.noTimeCheck = noTimeCheck;
        n.unread = unread;
        n.date = date;
        notifications.computeIfAbsent(playerId, k -> new ArrayList<>()).add(n);
    }

    public synchronized boolean isRead(String playerId, long id) {
        for (Notification n : heldFor(playerId)) {
            if (n.id == id) {
                return n.read;
            }
        }
        return false;
    }

    private List<Notification> heldFor(String playerId) {
        return notifications.getOrDefault(playerId, List.of());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String playerId = query.get("jog_id");
        if (playerId == null || !playerId.matches("\\d+")) {
            respond(exchange, 400, "text/plain", "jog_id must be a player id");
        } else if ("1".equals(query.get("action"))) {
            boolean marked = markRead(playerId, query);
            respond(exchange, marked ? 200 : 404, "text/xml", "<result>" + (marked ? 1 : 0) + "</result>");
        } else {
            respond(exchange, 200, "text/xml", list(playerId));
        }
    }

    private synchronized boolean markRead(String playerId, Map<String, String> query) {
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat time = new SimpleDateFormat("HHmm");
        for (Notification n : heldFor(playerId)) {
            if (String.valueOf(n.id).equals(query.get("id"))
                    && String.valueOf(n.type).equals(query.get("type"))
                    && date.format(n.date).equals(query.get("date"))
                    && time.format(n.date).equals(query.get("time"))) {
                n.read = true;
                return true;
            }
        }
        return false;
    }

    private synchronized String list(String playerId) {
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat time = new SimpleDateFormat("H:mm:ss");
        Date now = new Date();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<notifications>\n");
        for (Notification n : heldFor(playerId)) {
            if (n.read) {
                continue;
            }
            xml.append("<notification>")
                    .append(element("id", n.id))
                    .append(element("type", n.type))
                    .append(element("title", n.title))
                    .append(element("desc", n.desc))
                    .append(element("no_time_check", n.noTimeCheck))
                    .append(element("unread", n.unread))
                    .append(element("date", date.format(n.date)))
                    .append(element("time", time.format(n.date)))
                    .append(element("current_date", date.format(now)))
                    .append(element("current_time", time.format(now)))
                    .append("</notification>\n");
        }
        return xml.append("</notifications>\n").toString();
    }

    private static String element(String name, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    private static void respond(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
