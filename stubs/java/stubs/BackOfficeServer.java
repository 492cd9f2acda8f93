/*
 * Stands in for the back-office server the app syncs with, at <setting_url>:
 * - POST android.php?android=1&t=<terminal id>&vcode=<version>, form fields t, vcode, dev_id, json=<request>
 *   (plus u, p, s, diff after a login): the sync flags, send, shift, save_config, clientsearch, clientnew,
 *   and the clock in/out calls (login, start_user_id, finish_user_id);
 * - HEAD on the base address (the connection check);
 * - the update server's apk.asp?version=1 (the version it serves) and apk.asp (the package file).
 * It loads stubs/backoffice.json at start, keeps all it is sent in memory and answers from that.
 * Run by itself: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.BackOfficeServer -Dexec.args=8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackOfficeServer {
    private static final File DATA = new File("stubs/backoffice.json");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONObject data;

    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> errors = new ArrayList<>();
    private final List<JSONObject> shifts = new ArrayList<>();
    private final Map<String, Map<String, String>> savedSettings = new HashMap<>();
    private final List<JSONObject> clients = new ArrayList<>();
    private final Set<Integer> openSessions = new HashSet<>();
    private int nextOrderIdx = 1;
    private int nextShiftId = 1;
    private int nextClientIdx = 1;

    private BackOfficeServer(int port) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
            JSONArray list = data.getJSONArray("clients");
            for (int i = 0; i < list.length(); i++) {
                clients.add(list.getJSONObject(i));
                nextClientIdx = Math.max(nextClientIdx, list.getJSONObject(i).getInt("idx") + 1);
            }
        } catch (JSONException e) {
            throw new IOException(DATA + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on this machine's loopback address; port 0 takes a free one. */
    public static BackOfficeServer start(int port) throws IOException {
        return new BackOfficeServer(port);
    }

    /** The base address to store as the app's server (and update server) setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Orders as sent by the terminals, each with its idx and terminal. */
    public synchronized List<JSONObject> orders() {
        return copy(orders);
    }

    /** Errors as sent in errorlist, each with its terminal. */
    public synchronized List<JSONObject> errors() {
        return copy(errors);
    }

    /** The terminal's shifts, oldest first: id, user, status ("0" open, "1" closed), saldo, and the figures it was closed with. */
    public synchronized List<JSONObject> shifts(String terminal) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : shifts) {
            if (terminal.equals(s.optString("terminal"))) list.add(s);
        }
        return copy(list);
    }

    /** The terminal's settings saved by save_config, by variable. */
    public synchronized Map<String, String> terminalSettings(String terminal) {
        return new HashMap<>(savedSettings.getOrDefault(terminal, new HashMap<>()));
    }

    /** The clients: those of the data file, then the new ones. */
    public synchronized List<JSONObject> clients() {
        return copy(clients);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            if (path.equals("/") && ex.getRequestMethod().equals("HEAD")) {
                reply(ex, 200, "text/plain", null);
            } else if (path.equals("/android.php") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = form(query);
                form.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                JSONObject answer = answer(form);
                reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/apk.asp")) {
                ex.getRequestBody().readAllBytes();
                JSONObject apk = data.getJSONObject("apk");
                File file = new File(DATA.getParentFile(), apk.getString("file"));
                if (form(query).containsKey("version")) {
                    reply(ex, 200, "text/plain", String.valueOf(apk.getInt("version")).getBytes(StandardCharsets.UTF_8));
                } else if (file.isFile()) {
                    reply(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
                } else {
                    reply(ex, 404, "text/plain", "No package".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject answer(Map<String, String> form) throws Exception {
        String terminal = form.getOrDefault("t", "");
        String body = form.getOrDefault("json", "");
        JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        if (json.has("send")) return send(terminal, json);
        if (json.has("shift")) return closeShift(terminal, json.getJSONObject("shift"));
        if (json.has("save_config")) return saveConfig(terminal, json.getJSONArray("save_config"));
        if (json.has("clientsearch")) return searchClients(json.optString("clienttext"));
        if (json.has("clientnew")) return newClient(json.getJSONObject("clientinfo"));
        if (json.has("start_user_id") || json.has("finish_user_id")) return clock(json);
        if (json.has("login")) {
            JSONObject user = user(json.getString("login"), json.optString("password"));
            if (user == null) return new JSONObject().put("error", "Usuario o clave incorrectos");
            return new JSONObject().put("user_id", user.getInt("id"))
                    .put("next_action", openSessions.contains(user.getInt("id")) ? 2 : 1);
        }
        return sync(terminal, json, form);
    }

    private JSONObject sync(String terminal, JSONObject json, Map<String, String> form) throws Exception {
        JSONObject r = new JSONObject().put("success", true);
        if (json.has("users")) r.put("users", data.get("users"));
        if (json.has("products")) {
            for (String key : new String[]{"categories", "products", "prices", "pricelists", "options", "optionvalues",
                    "suples", "tramos", "sizes", "product_sizes"}) {
                r.put(key, data.get(key));
            }
        }
        if (json.has("zones")) {
            for (String key : new String[]{"zones", "tables", "nulos"}) r.put(key, data.get(key));
        }
        if (json.has("money")) {
            for (String key : new String[]{"money", "account", "paymenttype"}) r.put(key, data.get(key));
        }
        if (json.has("config")) {
            r.put("permissions", data.get("permissions"));
            r.put("config_comandero", data.get("config_comandero"));
        }
        if (json.has("settings")) r.put("terminal_settings", terminalSettingsReply(terminal));
        if (json.has("auth")) {
            JSONObject user = user(form.getOrDefault("u", ""), form.getOrDefault("p", ""));
            r.put("userid", user == null ? 0 : user.getInt("id"));
            if (user != null && openShift(terminal) == null) {
                JSONObject company = data.getJSONObject("company");
                JSONObject shift = new JSONObject().put("id", nextShiftId++).put("terminal", terminal)
                        .put("date_added", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                        .put("user", user.getInt("id")).put("status", "0")
                        .put("saldo", form.getOrDefault("s", "0")).put("initialbalancediff", number(form.get("diff")));
                for (Iterator<String> it = company.keys(); it.hasNext(); ) {
                    String key = it.next();
                    shift.put(key, company.get(key));
                }
                shifts.add(shift);
            }
        }
        JSONObject open = openShift(terminal);
        if (json.has("getorders")) r.put("orders", ordersReply(open));
        double lastSaldo = 0;
        JSONObject current = null;
        for (JSONObject s : shifts) {
            if (!terminal.equals(s.optString("terminal"))) continue;
            current = s;
            if ("1".equals(s.getString("status"))) lastSaldo = number(s.optString("finalbalance"));
        }
        r.put("lastsaldo", lastSaldo);
        if (current != null) r.put("closing", closing(current));
        return r;
    }

    private JSONObject closing(JSONObject shift) throws JSONException {
        JSONObject c = new JSONObject();
        for (String key : new String[]{"id", "date_added", "user", "status", "saldo", "initialbalancediff", "sociedad",
                "locale", "sociedadname", "localename"}) {
            c.put(key, shift.get(key));
        }
        int ticket = 0;
        for (JSONObject o : orders) {
            if (o.optLong("closingid") == shift.getLong("id")) ticket = Math.max(ticket, (int) number(o.optString("ticket")));
        }
        return c.put("ticket", ticket);
    }

    private JSONArray terminalSettingsReply(String terminal) throws JSONException {
        Map<String, String> values = new LinkedHashMap<>();
        JSONArray defaults = data.getJSONArray("terminal_settings");
        for (int i = 0; i < defaults.length(); i++) {
            values.put(defaults.getJSONObject(i).getString("variable"), defaults.getJSONObject(i).getString("valor"));
        }
        values.putAll(savedSettings.getOrDefault(terminal, new HashMap<>()));
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> e : values.entrySet()) {
            list.put(new JSONObject().put("variable", e.getKey()).put("valor", e.getValue()));
        }
        return list;
    }

    /** The open shift's kept orders, in the form the app reads them back. */
    private JSONArray ordersReply(JSONObject open) throws JSONException {
        JSONArray list = new JSONArray();
        if (open == null) return list;
        for (JSONObject o : orders) {
            if (o.optLong("closingid") != open.getLong("id") || o.optInt("delete") == 1) continue;
            JSONObject r = new JSONObject().put("idcabe", o.opt("closingid")).put("ticket", o.opt("ticket"))
                    .put("idx", o.get("idx")).put("gcimporte", o.opt("id")).put("cabehora", o.opt("date"))
                    .put("cabehorafinal", o.opt("finish")).put("abierto", o.opt("opened"))
                    .put("idvendedor", o.opt("userid")).put("idzona", o.opt("zoneid")).put("idmesa", o.opt("tableid"))
                    .put("idtarifa", o.opt("pricelistid")).put("idpago", o.opt("orderpaymentmethod"))
                    .put("impreso", o.opt("printed")).put("cabetotal", o.opt("total")).put("comensales", o.opt("seats"))
                    .put("idcliente", o.opt("idcliente")).put("idmotivonulo", o.opt("nuloid"))
                    .put("pasaticket", o.opt("nulonewticket")).put("aclara", o.opt("nuloreason"));
            JSONArray products = new JSONArray();
            JSONArray sent = o.optJSONArray("products");
            for (int i = 0; sent != null && i < sent.length(); i++) {
                JSONObject p = sent.getJSONObject(i);
                products.put(new JSONObject().put("indice", p.opt("id")).put("depende", p.opt("depende"))
                        .put("idprod", p.opt("productid")).put("detauds", p.opt("quantity")).put("grupo", p.opt("grupo"))
                        .put("detaprecio", p.opt("price")).put("detatotal", p.opt("total")).put("iva", p.opt("iva"))
                        .put("entrehora", p.opt("datetime")).put("fchasiento", p.opt("fchasiento"))
                        .put("talla", p.opt("talla")).put("idsize", p.opt("idsize")));
            }
            list.put(r.put("products", products));
        }
        return list;
    }

    private JSONObject send(String terminal, JSONObject json) throws JSONException {
        JSONArray confirmed = new JSONArray();
        JSONArray sent = json.optJSONArray("orders");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject o = new JSONObject(sent.getJSONObject(i).toString()).put("terminal", terminal);
            JSONObject kept = null;
            for (JSONObject k : orders) {
                if (o.optLong("remoteid") > 0 ? k.getLong("idx") == o.optLong("remoteid")
                        : terminal.equals(k.getString("terminal")) && k.optLong("id") == o.optLong("id")) {
                    kept = k;
                }
            }
            o.put("idx", kept == null ? nextOrderIdx++ : kept.getLong("idx"));
            if (kept == null) orders.add(o);
            else orders.set(orders.indexOf(kept), o);
            confirmed.put(new JSONObject().put("id", o.opt("id")).put("idx", o.get("idx")));
        }
        JSONArray errorList = json.optJSONArray("errorlist");
        for (int i = 0; errorList != null && i < errorList.length(); i++) {
            errors.add(new JSONObject(errorList.getJSONObject(i).toString()).put("terminal", terminal));
        }
        return new JSONObject().put("success", true).put("orders", confirmed);
    }

    private JSONObject closeShift(String terminal, JSONObject sent) throws JSONException {
        JSONObject open = openShift(terminal);
        if (open == null || open.getLong("id") != sent.optLong("id")) return new JSONObject().put("closed", 0);
        for (Iterator<String> it = sent.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("id")) open.put(key, sent.get(key));
        }
        open.put("status", "1");
        return new JSONObject().put("closed", open.getLong("id"));
    }

    private JSONObject saveConfig(String terminal, JSONArray list) throws JSONException {
        Map<String, String> values = savedSettings.computeIfAbsent(terminal, k -> new HashMap<>());
        for (int i = 0; i < list.length(); i++) {
            values.put(list.getJSONObject(i).getString("key"), list.getJSONObject(i).getString("value"));
        }
        return new JSONObject().put("success", true);
    }

    private JSONObject searchClients(String text) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject c : clients) {
            if (c.optString("cltenombre").toUpperCase().contains(text.toUpperCase())
                    || c.optString("dnicif").toUpperCase().contains(text.toUpperCase())) {
                found.put(c);
            }
        }
        return new JSONObject().put("success", true).put("clients", found);
    }

    private JSONObject newClient(JSONObject info) throws JSONException {
        if (info.optString("cltenombre").trim().isEmpty()) {
            return new JSONObject().put("success", false).put("errormsg", "El nombre del cliente es obligatorio");
        }
        JSONObject client = new JSONObject(info.toString()).put("idx", nextClientIdx++);
        clients.add(client);
        return new JSONObject().put("success", true).put("client", client);
    }

    /** Clock in (start_user_id) or out (finish_user_id) of a user whose session is closed or open. */
    private JSONObject clock(JSONObject json) throws JSONException {
        boolean start = json.has("start_user_id");
        int id = json.optInt(start ? "start_user_id" : "finish_user_id");
        JSONObject user = null;
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("id") == id) user = users.getJSONObject(i);
        }
        if (user == null || !md5(json.optString("password")).equals(user.getString("password"))) {
            return new JSONObject().put("error", "Usuario o clave incorrectos");
        }
        if (start == openSessions.contains(id)) {
            return new JSONObject().put("error", start ? "La entrada ya esta registrada" : "No hay entrada registrada");
        }
        if (start) openSessions.add(id);
        else openSessions.remove(id);
        return new JSONObject().put(start ? "start_user_session" : "finish_user_session", 1);
    }

    private JSONObject user(String login, String password) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("login").equalsIgnoreCase(login) && u.getString("password").equals(md5(password))) return u;
        }
        return null;
    }

    private JSONObject openShift(String terminal) {
        for (JSONObject s : shifts) {
            if (terminal.equals(s.optString("terminal")) && "0".equals(s.optString("status"))) return s;
        }
        return null;
    }

    /** A number as the app writes it, possibly with a decimal comma; 0 when there is none. */
    private static double number(String text) {
        try {
            return Double.parseDouble(text.replace(",", "."));
        } catch (Exception e) {
            return 0;
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (text == null) return form;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static List<JSONObject> copy(List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) {
            try {
                out.add(new JSONObject(o.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD") || body == null;
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        BackOfficeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Back-office server at " + server.url() + "android.php");
        Thread.currentThread().join();
    }
}
