/*
 * Стенд-ин (stubs/) веб-хоста для всех хостов, которые называет лаунчер: сайт лаунчера, хосты версий, библиотек,
 * ресурсов и jar игры, сервер авторизации. Слушает 127.0.0.1: HTTPS на 443 (самоподписанный сертификат, его делает
 * keytool при старте) и HTTP на 80. Файлы отдаются по заголовку Host из stubs/data/<host>/<путь>.
 * Вычисляемые ответы: launcher.php (saveStats, checkUpdates), /authenticate и /validate.
 * Запуск из корня репозитория: java stubs/host/stubhost/StubHost.java [папка stubs]
 */
package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;

public class StubHost {

    static final String PASSWORD = "changeit";
    static final String CLIENT_JAR = "launcher.mojang.com/v1/objects/stub/client.jar";

    final Path stubs;
    final Path data;
    final Path work;
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    final List<HttpServer> servers = new ArrayList<>();

    public StubHost(Path stubs) {
        this.stubs = stubs.toAbsolutePath().normalize();
        this.data = this.stubs.resolve("data");
        this.work = this.stubs.resolve("work");
    }

    public static void main(String[] args) throws Exception {
        StubHost host = new StubHost(Paths.get(args.length > 0 ? args[0] : "stubs"));
        host.start(443, 80);
        System.out.println("Стенд-ин хост запущен: https://127.0.0.1:443, http://127.0.0.1:80, данные " + host.data);
    }

    /** Готовит сертификат и jar игры, затем запускает HTTPS и HTTP */
    public void start(int httpsPort, int httpPort) throws Exception {
        Files.createDirectories(work);
        makeCertificate();
        buildGameJar();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(work.resolve("host.p12").toFile())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        for (HttpServer server : List.of(https, http)) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            servers.add(server);
        }
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    /** Самоподписанный сертификат на все имена из stubs/hosts и хранилище доверия для лаунчера */
    void makeCertificate() throws Exception {
        if (Files.exists(work.resolve("truststore.p12"))) return;
        String san = hostNames().stream().map(name -> "dns:" + name).collect(Collectors.joining(","));
        keytool("-genkeypair", "-alias", "stubhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stubhost", "-ext", "SAN=" + san, "-keystore", "host.p12", "-storetype", "PKCS12");
        keytool("-exportcert", "-rfc", "-alias", "stubhost", "-file", "host.crt", "-keystore", "host.p12");
        keytool("-importcert", "-noprompt", "-alias", "stubhost", "-file", "host.crt",
                "-keystore", "truststore.p12", "-storetype", "PKCS12");
    }

    List<String> hostNames() throws IOException {
        return Files.readAllLines(stubs.resolve("hosts")).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .flatMap(line -> Stream.of(line.trim().split("\\s+")).skip(1))
                .collect(Collectors.toList());
    }

    void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storepass", PASSWORD));
        Process process = new ProcessBuilder(cmd).directory(work.toFile()).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool: " + cmd);
    }

    /** Компилирует игру-стенд-ин (stubs/game) и кладёт её jar туда, куда указывают JSON версий */
    void buildGameJar() throws IOException {
        Path source = stubs.resolve("game/stubgame/Game.java");
        Path classes = work.resolve("game");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString()) != 0)
            throw new IOException("не удалось собрать " + source);
        Path jar = data.resolve(CLIENT_JAR);
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("stubgame/Game.class"));
            out.write(Files.readAllBytes(classes.resolve("stubgame/Game.class")));
            out.closeEntry();
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + host + path);

            if (path.endsWith("/launcher.php")) {
                send(exchange, 200, launcherPhp(form(body)));
            } else if (path.equals("/authenticate")) {
                authenticate(exchange, body);
            } else if (path.equals("/validate")) {
                boolean valid = tokens.contains(jsonField(body, "accessToken"));
                send(exchange, valid ? 204 : 403, valid ? "" : error("Invalid token"));
            } else {
                Path file = data.resolve(host).resolve(path.substring(1)).normalize();
                if (!file.startsWith(data.resolve(host)) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "Not found");
                } else {
                    sendBytes(exchange, 200, Files.readAllBytes(file));
                }
            }
        }
    }

    /** launcher.php: сбор статистики и проверка обновления по SHA-1 jar лаунчера */
    String launcherPhp(Map<String, String> params) throws IOException {
        if (params.containsKey("checkUpdates")) {
            Path jar = data.resolve("launcher-host.example/alauncher/app/launcher.jar");
            if (!Files.exists(jar)) return "actual";
            return sha1(Files.readAllBytes(jar)).equals(params.get("hash")) ? "actual" : "old";
        }
        // Nothing is recorded: any saveStats request gets only this fixed reply.
        if (params.containsKey("saveStats")) return "Статистика запуска сохранена";
        return "unknown request";
    }

    /** /authenticate: аккаунты из stubs/accounts.properties, при успехе - свежий токен и профиль */
    void authenticate(HttpExchange exchange, String body) throws IOException {
        Properties accounts = new Properties();
        try (InputStream in = Files.newInputStream(stubs.resolve("accounts.properties"))) {
            accounts.load(in);
        }
        String login = jsonField(body, "username");
        String password = jsonField(body, "password");
        if (login == null || password == null || !password.equals(accounts.getProperty(login))) {
            send(exchange, 403, error("Invalid credentials. Invalid username or password."));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        // Issued tokens live only in this in-memory set, so unlike a real server's tokens they
        // never expire and none survive a restart of the host.
        tokens.add(token);
        // A real authentication server returns the account's own profile id; here the id is a
        // name-based UUID of "OfflinePlayer:" plus the login, so one login always maps to the same
        // id.
        String id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + login).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        String profile = "{\"id\":\"" + id + "\",\"name\":\"" + login + "\"}";
        send(exchange, 200, "{\"accessToken\":\"" + token + "\",\"clientToken\":\"" + jsonField(body, "clientToken")
                + "\",\"selectedProfile\":" + profile + ",\"availableProfiles\":[" + profile + "]}");
    }

    static String error(String message) {
        return "{\"error\":\"ForbiddenOperationException\",\"errorMessage\":\"" + message + "\"}";
    }

    /** Значение строкового поля JSON-запроса (запросы клиента плоские) */
    static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        sendBytes(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
