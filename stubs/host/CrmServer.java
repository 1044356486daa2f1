/*
 * Stand-in for the CRM server, which cannot be reached from here: a small HTTP server on
 * 127.0.0.1 over a data file of contacts (stubs/crm.json). It checks the API key
 * ("Authorization: Token token=<key>") and answers the requests the app's CRM client sends:
 * GET /api/selector/owners, GET /api/lookup?q=<number>&f=mobile_number&entities=contact and
 * GET /api/contacts/<id>. Run alone: java -cp <classes and org.json> host.CrmServer [port].
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CrmServer {
    private final JSONObject data;
    private final HttpServer server;

    public CrmServer(String dataFile, int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject reply = new JSONObject();
        try {
            String path = ex.getRequestURI().getPath();
            if (!("Token token=" + data.getString("token")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                reply.put("login", "failed");
            } else if (path.equals("/api/selector/owners")) {
                reply.put("users", data.getJSONArray("users"));
            } else if (path.equals("/api/lookup")) {
                String q = query(ex, "q").replaceAll("[^0-9]", "");
                JSONArray found = new JSONArray();
                JSONArray contacts = data.getJSONArray("contacts");
                for (int i = 0; i < contacts.length(); i++)
                    if (!q.isEmpty() && contacts.getJSONObject(i).getString(query(ex, "f")).replaceAll("[^0-9]", "").equals(q))
                        found.put(contacts.getJSONObject(i));
                reply.put("contacts", new JSONObject().put("contacts", found));
            } else if (path.startsWith("/api/contacts/")) {
                String id = path.substring("/api/contacts/".length());
                code = 404;
                JSONArray contacts = data.getJSONArray("contacts");
                for (int i = 0; i < contacts.length(); i++)
                    if (contacts.getJSONObject(i).getString("id").equals(id)) {
                        code = 200;
                        reply.put("contact", contacts.getJSONObject(i));
                    }
            } else {
                code = 404;
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw != null ? raw.split("&") : new String[0]) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2)
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    public static void main(String[] args) throws Exception {
        CrmServer crm = new CrmServer("stubs/crm.json", args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("CRM stand-in at " + crm.getUrl() + " (API key in stubs/crm.json)");
    }
}
