/*
 * Stand-in, not the real service: a small in-memory replacement for the account API server and the
 * Aliyun OSS bucket that the module talks to, for the example and the tests on this machine.
 * It answers the module's requests in HttpCallback's envelope, makes real captchas, codes, users and
 * tokens, and stores what the OSS SDK uploads. No phone or mailbox exists here: the codes that it
 * would send by SMS or email are kept in sentCodes, and the captcha answers in captchaAnswers.
 */
package stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StandInServer {

    /** The last code made for each tel and email address: what the phone or the mailbox would get. */
    public final Map<String, String> sentCodes = new ConcurrentHashMap<>();
    /** What a person would read off each captcha image. */
    public final Map<String, String> captchaAnswers = new ConcurrentHashMap<>();
    private final Map<String, String> codeTypes = new ConcurrentHashMap<>();
    private final List<Map<String, String>> users = new ArrayList<>();
    private final Map<String, Map<String, String>> tokens = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private int lastId;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final HttpServer server;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::api);
        server.createContext("/", this::bucket);
        server.start();
    }

    public String apiUrl() {
        return ossEndpoint() + "/api/";
    }

    /** Objects lie under /bucket/key; the API under /api/. */
    public String ossEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The user the API holds for a tel or an email address, or null. */
    public synchronized Map<String, String> user(String telOrEmail) {
        Map<String, String> user = find("tel", telOrEmail);
        return user != null ? user : find("email", telOrEmail);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * In this stub any PUT is stored under its path and answered 200 with no check of the signed
     * Authorization header, unlike OSS, which refuses a request whose signature does not match the
     * access key pair.
     */
    private void bucket(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("PUT".equals(exchange.getRequestMethod())) {
            objects.put(path, exchange.getRequestBody().readAllBytes());
            send(exchange, 200, new byte[0]);
        } else if (objects.containsKey(path)) {
            send(exchange, 200, objects.get(path));
        } else {
            // A missing object gives a bare 404 with no body here, whereas OSS answers with an XML
            // error document such as NoSuchKey.
            send(exchange, 404, new byte[0]);
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                form.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        Map<String, Object> envelope = new HashMap<>();
        try {
            synchronized (this) {
                envelope.put("data", handle(path, form, exchange.getRequestHeaders().getFirst("token")));
            }
            envelope.put("code", 200);
            envelope.put("msg", "ok");
        } catch (IllegalArgumentException e) {
            envelope.put("code", 400);
            envelope.put("msg", e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private Object handle(String path, Map<String, String> form, String token) throws IOException {
        switch (path) {
            case "captcha": {
                String id = UUID.randomUUID().toString();
                captchaAnswers.put(id, digits(4));
                return Map.of("captcha_id", id, "image", "data:image/png;base64," + image(captchaAnswers.get(id)));
            }
            case "sms/code": {
                String answer = captchaAnswers.remove(String.valueOf(form.get("captcha_id")));
                check(answer != null && answer.equals(form.get("captcha")), "图片验证码错误");
                sentCodes.put(form.get("tel"), digits(6));
                codeTypes.put(form.get("tel"), form.get("type"));
                return null;
            }
            case "email/code":
                check(form.get("email").contains("@"), "邮箱格式不正确");
                sentCodes.put(form.get("email"), digits(6));
                return null;
            case "login/tel": {
                checkCode(form.get("tel"), form.get("code"));
                Map<String, String> user = find("tel", form.get("tel"));
                return login(user != null ? user : newUser("tel", form.get("tel")));
            }
            case "register/email": {
                check(form.get("password").equals(form.get("repeat_password")), "两次输入的密码不一致");
                check(find("email", form.get("email")) == null, "该邮箱已注册");
                checkCode(form.get("email"), form.get("code"));
                passwords.put(form.get("email"), form.get("password"));
                return login(newUser("email", form.get("email")));
            }
            case "login/email":
                check(form.get("password").equals(passwords.get(form.get("email"))), "邮箱或密码错误");
                return login(find("email", form.get("email")));
        }
        Map<String, String> user = tokens.get(token);
        check(user != null, "请先登录");
        switch (path) {
            case "user":
                user.putAll(form);
                return user;
            case "user/tel/bind":
            case "user/tel/rebind":
                // A code sent for another kind of request doesn't bind.
                check(!form.containsKey("type") || form.get("type").equals(codeTypes.get(form.get("tel"))), "验证码错误");
                checkCode(form.get("tel"), form.get("code"));
                user.put("tel", form.get("tel"));
                return user;
            case "logout":
                tokens.remove(token);
                return null;
            case "user/delete":
                users.remove(user);
                passwords.remove(user.get("email"));
                tokens.values().removeIf(user::equals);
                return null;
        }
        throw new IllegalArgumentException("没有这个接口: " + path);
    }

    private Map<String, String> newUser(String field, String value) {
        Map<String, String> user = new HashMap<>(Map.of("id", String.valueOf(++lastId), field, value));
        users.add(user);
        return user;
    }

    private Map<String, String> find(String field, String value) {
        for (Map<String, String> user : users) {
            if (value != null && value.equals(user.get(field))) {
                return user;
            }
        }
        return null;
    }

    private Map<String, String> login(Map<String, String> user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        Map<String, String> answer = new HashMap<>(user);
        answer.put("token", token);
        return answer;
    }

    private void checkCode(String to, String code) {
        check(code != null && code.equals(sentCodes.get(to)), "验证码错误");
        sentCodes.remove(to);
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    private String digits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    private static String image(String text) throws IOException {
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = image.createGraphics();
        graphics.drawString(text, 30, 25);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
