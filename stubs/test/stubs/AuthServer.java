// Stand-in for the auth server (https://auth.vpnservice.example/api/auth/...): the five calls
// AuthApi makes, over HTTP on loopback, for the accounts of a data file. It confirms a Telegram
// login when told to (as the bot would), "mails" an email code by printing it, issues and checks
// session tokens, and keeps what it was told (deleted accounts, revoked tokens).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in memory behind the instance lock. Every reply is HTTP 200 with a status field,
 * which is "error" for any exception. A poll marks its nonce pending until confirmTelegram binds
 * the newest pending nonce to an account, and the next poll for that nonce then opens a session.
 * An email request answers "sent" even for unknown addresses but stores a code only for known
 * ones, and a correct code is used up even when it turns out to have expired.
 */
public final class AuthServer implements AutoCloseable {
    private final HttpServer http;
    private final List<JSONObject> accounts = new ArrayList<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> confirmedLogins = new HashMap<>();
    private final List<String> polledLogins = new ArrayList<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long codeLifetimeMillis = 5 * 60_000L;

    public AuthServer(Path accountsFile) throws Exception {
        JSONArray list = new JSONObject(new String(Files.readAllBytes(accountsFile), StandardCharsets.UTF_8)).getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) accounts.add(list.getJSONObject(i));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/auth/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** The bot's side of a Telegram login: the newest login the app polls for is this user's. */
    public synchronized String confirmTelegram(String telegramUser) {
        JSONObject account = find("telegram", telegramUser);
        if (account == null || polledLogins.isEmpty()) throw new IllegalStateException("nothing to confirm for " + telegramUser);
        String nonce = polledLogins.get(polledLogins.size() - 1);
        confirmedLogins.put(nonce, account);
        return nonce;
    }

    /** The last code mailed to [email], or null. */
    public synchronized String mailedCode(String email) {
        String[] code = codes.get(email.toLowerCase());
        return code == null ? null : code[0];
    }

    public synchronized void setCodeLifetimeMillis(long millis) {
        codeLifetimeMillis = millis;
    }

    /** Ends every session of the account, as an administrator would. */
    public synchronized void revokeSessions(String email) {
        sessions.values().removeIf(a -> email.equalsIgnoreCase(a.optString("email")));
    }

    /** Changes one field of an account, as its administrator would. */
    public synchronized void update(String email, String key, Object value) throws Exception {
        find("email", email).put(key, value);
    }

    private JSONObject find(String key, String value) {
        for (JSONObject a : accounts) if (value.equalsIgnoreCase(a.optString(key))) return a;
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/auth/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = route(path, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        } catch (Exception e) {
            answer = new JSONObject();
            try {
                answer.put("status", "error");
            } catch (Exception ignored) {
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String path, JSONObject body) throws Exception {
        if (path.startsWith("poll/")) {
            String nonce = path.substring(5);
            JSONObject account = confirmedLogins.remove(nonce);
            if (account == null) {
                if (!polledLogins.contains(nonce)) polledLogins.add(nonce);
                return new JSONObject().put("status", "pending");
            }
            polledLogins.remove(nonce);
            return login(account);
        }
        if (path.equals("email/request")) {
            String email = body.optString("email").trim().toLowerCase();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}")) return new JSONObject().put("status", "invalid_email");
            if (find("email", email) != null) {
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(email, new String[] {code, Long.toString(System.currentTimeMillis() + codeLifetimeMillis)});
                System.out.println("[auth stand-in] mail to " + email + ": код для входа " + code);
            }
            return new JSONObject().put("status", "sent");
        }
        if (path.equals("email/verify")) {
            String email = body.optString("email").trim().toLowerCase();
            String[] code = codes.get(email);
            if (code == null || !code[0].equals(body.optString("code"))) return new JSONObject().put("status", "invalid_code");
            codes.remove(email);
            if (System.currentTimeMillis() > Long.parseLong(code[1])) return new JSONObject().put("status", "expired");
            return login(find("email", email));
        }
        if (path.startsWith("refresh/")) {
            JSONObject account = sessions.get(path.substring(8));
            return account == null ? new JSONObject().put("status", "invalid_session") : payload(account, null);
        }
        if (path.equals("account/delete")) {
            JSONObject account = sessions.get(body.optString("session_token"));
            if (account == null) return new JSONObject().put("status", "invalid_session");
            accounts.remove(account);
            sessions.values().removeIf(a -> a == account);
            return new JSONObject().put("status", "ok");
        }
        return new JSONObject().put("status", "unknown_call");
    }

    private JSONObject login(JSONObject account) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return payload(account, token);
    }

    /** The account as AuthApi.parseAuthPayload reads it. */
    private JSONObject payload(JSONObject account, String token) throws Exception {
        JSONObject p = new JSONObject().put("status", account.optString("status", "ok"));
        for (String key : new String[] {"username", "avatar_data_uri", "subscription_url", "sollalia_key",
                "subscription_status", "expires_at", "traffic_used_bytes", "traffic_limit_bytes", "xray_configs", "corporate"}) {
            if (account.has(key)) p.put(key, account.get(key));
        }
        if (account.has("awg")) p.put("awg_conf", account.getJSONArray("awg").toString());
        if (token != null) p.put("session_token", token);
        return p;
    }
}
