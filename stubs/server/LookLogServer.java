// Stand-in for LookLog's own backend, which can't be had here: account (register, login, reset-password),
// membership (get/save), price plans and the weather summary, on 127.0.0.1. Users and memberships are kept in
// memory; price plans and weather come from the data files beside this file.
// Run: java stubs/server/LookLogServer.java [port]   (0 = any free port; prints "PORT <n>" once listening)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LookLogServer {
    record User(String userId, String email, String password) {}

    static final Map<String, User> users = new ConcurrentHashMap<>();          // email -> user
    static final Map<String, String> memberships = new ConcurrentHashMap<>();  // userId -> membership JSON
    static Path dataDir;

    public static void main(String[] args) throws IOException {
        dataDir = Path.of(System.getProperty("looklog.stub.data", "stubs/server"));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LookLogServer::handle);
        server.start();
        System.out.println("PORT " + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/register")) register(ex, body);
            else if (path.equals("/login")) login(ex, body);
            else if (path.equals("/reset-password")) resetPassword(ex, body);
            else if (path.startsWith("/get-membership/")) {
                String m = memberships.get(path.substring("/get-membership/".length()));
                if (m == null) send(ex, 404, "{\"success\":false,\"message\":\"未找到会员信息\"}");
                else send(ex, 200, "{\"success\":true,\"membership\":" + m + "}");
            } else if (path.equals("/save-membership")) {
                String userId = str(body, "userId");
                Matcher mm = Pattern.compile("\"membershipInfo\"\\s*:\\s*(\\{[^}]*\\})").matcher(body);
                if (userId == null || !mm.find()) { send(ex, 400, "{\"success\":false,\"message\":\"参数错误\"}"); return; }
                memberships.put(userId, mm.group(1));
                send(ex, 200, "{\"success\":true}");
            } else if (path.equals("/price-plans")) {
                send(ex, 200, "{\"success\":true,\"plans\":" + Files.readString(dataDir.resolve("price-plans.json")) + "}");
            } else if (path.equals("/weather")) weather(ex);
            else send(ex, 404, "{\"success\":false,\"message\":\"not found\"}");
        } catch (Exception e) {
            send(ex, 500, "{\"success\":false,\"message\":\"" + esc(String.valueOf(e.getMessage())) + "\"}");
        }
    }

    static void register(HttpExchange ex, String body) throws IOException {
        String email = str(body, "email"), password = str(body, "password");
        if (email == null || !email.contains("@") || password == null || password.length() < 6) {
            send(ex, 400, "{\"success\":false,\"message\":\"邮箱或密码格式不正确\"}"); return;
        }
        User u = new User(UUID.randomUUID().toString(), email, password);
        if (users.putIfAbsent(email, u) != null) { send(ex, 409, "{\"success\":false,\"message\":\"该邮箱已注册\"}"); return; }
        send(ex, 200, userJson(u, "注册成功"));
    }

    static void login(HttpExchange ex, String body) throws IOException {
        User u = users.get(String.valueOf(str(body, "email")));
        if (u == null || !u.password().equals(str(body, "password"))) {
            send(ex, 401, "{\"success\":false,\"message\":\"邮箱或密码错误\"}"); return;
        }
        send(ex, 200, userJson(u, "登录成功"));
    }

    static void resetPassword(HttpExchange ex, String body) throws IOException {
        String email = str(body, "email");
        if (email == null || !users.containsKey(email)) { send(ex, 404, "{\"success\":false,\"message\":\"该邮箱未注册\"}"); return; }
        send(ex, 200, "{\"success\":true,\"message\":\"重置密码邮件已发送至 " + esc(email) + "\"}");
    }

    /** The nearest place in weather.tsv to the "lat,lon" sent as ?location=. */
    static void weather(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        String loc = q == null ? "" : URLDecoder.decode(q.replaceFirst(".*location=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        String[] ll = loc.split(",");
        double lat, lon;
        try { lat = Double.parseDouble(ll[0].trim()); lon = Double.parseDouble(ll[1].trim()); }
        catch (Exception e) { send(ex, 400, "{\"success\":false,\"message\":\"位置格式应为 纬度,经度\"}"); return; }
        String best = null; double bestD = Double.MAX_VALUE;
        for (String line : Files.readAllLines(dataDir.resolve("weather.tsv"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            double d = Math.pow(Double.parseDouble(f[0]) - lat, 2) + Math.pow(Double.parseDouble(f[1]) - lon, 2);
            if (d < bestD) { bestD = d; best = f[2] + " " + f[3]; }
        }
        send(ex, 200, "{\"success\":true,\"summary\":\"" + esc(best) + "\"}");
    }

    static String userJson(User u, String message) {
        return "{\"success\":true,\"message\":\"" + message + "\",\"userId\":\"" + u.userId() + "\",\"email\":\"" + esc(u.email()) + "\"}";
    }

    static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
