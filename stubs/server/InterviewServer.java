// Stands in for the interview server that the candidate app talks to (see the README):
// plain HTTP and TLS with the same API, interviews from its data folder, and all it receives kept in a store folder.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InterviewServer {
    /** The fixed names the app reaches by https (InterviewCode, KnownServers, GettingStartedActivity's deep-link probe). */
    static final String[] TLS_NAMES = {"localhost",
            "app.interviews.example", "govcloud.interviews.example", "app.dev-interviews.example",
            "app.staging-interviews.example", "govcloudp.interviews.example", "eu.interviews.example",
            "interview.example", "staging-interview.example", "dev-interview.example",
            "app.interview.example", "app.staging-interview.example", "app.dev-interview.example",
            "govcloud.interview.example", "govcloudp.interview.example", "eu.interview.example",
            "app.company.example", "eu.company.example", "govcloud.company.example",
            "govcloudp.company.example", "app.staging.example", "app.dev.example"};
    static final String PASS = "changeit";
    static final Pattern INTERVIEW = Pattern.compile("/api/v1/candidates/interviews/(\\w+)/(.*)");
    static final Pattern ANSWER = Pattern.compile("questions/([^/]+)/answer/(video/|verbal/)?");
    static final Pattern FINGERPRINT = Pattern.compile("\\[([^:\\]]+):exact:([^\\]]*)\\]");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Path data, store;
    /** Each session and the interview code it logged in to. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();

    InterviewServer(Path data, Path store) {
        this.data = data;
        this.store = store;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length || !List.of("--data", "--store", "--http", "--https").contains(args[i])) {
                System.err.println("usage: InterviewServer [--data DIR] [--store DIR] [--http PORT] [--https PORT]");
                System.exit(2);
            }
            opt.put(args[i], args[i + 1]);
        }
        Path data = Paths.get(opt.getOrDefault("--data", "stubs/server/data"));
        Path store = opt.containsKey("--store") ? Paths.get(opt.get("--store")) : Files.createTempDirectory("interview-store");
        new InterviewServer(data, store).start(Integer.parseInt(opt.getOrDefault("--http", "80")),
                Integer.parseInt(opt.getOrDefault("--https", "443")));
    }

    void start(int httpPort, int httpsPort) throws Exception {
        Files.createDirectories(store);
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", ex -> serve(ex, "http"));
        http.setExecutor(Executors.newCachedThreadPool());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(makeTls()));
        https.createContext("/", ex -> serve(ex, "https"));
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
        System.out.println("data " + data.toAbsolutePath() + ", store " + store.toAbsolutePath()
                + ", http on " + httpPort + ", https on " + httpsPort);
    }

    /** Makes a key pair and certificate for TLS_NAMES with keytool, and a trust store holding the certificate. */
    SSLContext makeTls() throws Exception {
        Path ks = store.resolve("server-keystore.p12"), pem = store.resolve("server-cert.pem"), ts = store.resolve("truststore.jks");
        for (Path p : List.of(ks, pem, ts)) {
            Files.deleteIfExists(p);
        }
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        keytool(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:" + String.join(",dns:", TLS_NAMES) + ",ip:127.0.0.1",
                "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", ks.toString(), "-storepass", PASS,
                "-file", pem.toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "server", "-file", pem.toString(),
                "-keystore", ts.toString(), "-storetype", "JKS", "-storepass", PASS);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        System.out.println("key store " + ks.toAbsolutePath() + " (password " + PASS + ")");
        System.out.println("certificate " + pem.toAbsolutePath());
        System.out.println("trust store " + ts.toAbsolutePath() + ": -Djavax.net.ssl.trustStore=" + ts.toAbsolutePath());
        return tls;
    }

    static void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    void serve(HttpExchange ex, String scheme) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
        JsonObject rec = new JsonObject();
        rec.addProperty("time", Instant.now().toString());
        rec.addProperty("scheme", scheme);
        rec.addProperty("method", method);
        rec.addProperty("path", path);
        rec.addProperty("query", query);
        rec.addProperty("userAgent", ex.getRequestHeaders().getFirst("User-Agent"));
        int status;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            status = route(ex, scheme, method, path, query, body, rec);
        } catch (Exception e) {
            e.printStackTrace();
            rec.addProperty("error", e.toString());
            status = send(ex, 500, null, null);
        }
        rec.addProperty("status", status);
        synchronized (this) {
            try {
                Files.writeString(store.resolve("received.log"), rec + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.out.println(method + " " + scheme + " " + path + (query != null ? "?" + query : "") + " " + status);
        ex.close();
    }

    int route(HttpExchange ex, String scheme, String method, String path, String query, byte[] body, JsonObject rec) throws Exception {
        String base = scheme + "://" + ex.getRequestHeaders().getFirst("Host");
        boolean get = method.equals("GET"), post = method.equals("POST");
        Matcher m;
        if (get && (m = Pattern.compile("/media/([^/]+)").matcher(path)).matches()) {
            return file(ex, data.resolve("media").resolve(m.group(1)));
        }
        if (post && path.equals("/api/v1/login/")) {
            return login(ex, body, rec);
        }
        if (get && path.equals("/api/v1/candidates/deeplinks/")) {
            return deepLink(ex, query, rec);
        }
        if (!path.startsWith("/api/")) {
            return send(ex, 404, null, null);
        }
        String loggedInTo = loggedIn(ex);
        if (loggedInTo == null) {
            ex.getResponseHeaders().add("X-HvApi-Error", "NotAuthenticated");
            return send(ex, 401, null, null);
        }
        if ((m = INTERVIEW.matcher(path)).matches()) {
            // A session is for the interview it logged in to.
            if (!m.group(1).equals(loggedInTo)) {
                return send(ex, 403, null, null);
            }
            return interview(ex, base, method, m.group(1), m.group(2), body, rec);
        }
        if (get && (m = Pattern.compile("/api/v1/videos/(\\w+)/?").matcher(path)).matches()) {
            JsonElement name = readJson(data.resolve("videos.json")).getAsJsonObject().get(m.group(1));
            if (name == null) {
                return send(ex, 404, null, null);
            }
            JsonObject urls = new JsonObject();
            urls.addProperty("mp4", base + "/media/" + name.getAsString());
            JsonObject video = new JsonObject();
            video.addProperty("id", m.group(1));
            video.add("downloadUrls", urls);
            return json(ex, video);
        }
        if (get && (m = Pattern.compile("/api/v1/documents/([^/]+)/?").matcher(path)).matches()) {
            return file(ex, data.resolve("media").resolve(m.group(1)));
        }
        if (get && (m = Pattern.compile("/api/v1/interview-sections/(\\w+)/image/").matcher(path)).matches()) {
            return file(ex, data.resolve("media").resolve("section-" + m.group(1) + ".png"));
        }
        Map<String, String> params = params(query);
        if (get && path.equals("/api/v1/media/auth/") && params.containsKey("room")) {
            JsonObject auth = new JsonObject();
            auth.addProperty("room", params.get("room"));
            auth.addProperty("streamServer", base + "/stream/");
            auth.addProperty("authToken", token());
            auth.add("turnServers", new JsonArray());
            rec.add("reply", auth);
            return json(ex, auth);
        }
        if (get && path.equals("/api/v1/sharejs/auth/") && params.containsKey("document")) {
            JsonObject auth = new JsonObject();
            auth.addProperty("server", base + "/sharejs");
            auth.addProperty("token", token());
            rec.add("reply", auth);
            return json(ex, auth);
        }
        if (post && path.equals("/api/internal/mean-opinion-score/")) {
            rec.add("body", JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
            return send(ex, 201, null, null);
        }
        return send(ex, 404, null, null);
    }

    int login(HttpExchange ex, byte[] body, JsonObject rec) throws IOException {
        JsonElement b = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        rec.add("body", b);
        JsonElement code = b.isJsonObject() ? b.getAsJsonObject().get("interviewCode") : null;
        JsonObject iv = code != null && code.isJsonPrimitive() ? load(code.getAsString()) : null;
        if (iv == null) {
            ex.getResponseHeaders().add("X-HvApi-Error", "BadCredentials");
            return send(ex, 400, null, null);
        }
        if (iv.has("_status")) {
            return send(ex, iv.get("_status").getAsInt(), null, null);
        }
        String session = token();
        sessions.put(session, code.getAsString());
        ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token() + "; Path=/");
        JsonObject reply = new JsonObject();
        reply.add("interviewCode", code);
        return json(ex, reply);
    }

    /** The interview code the request's session logged in to, or null. */
    String loggedIn(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sessionid") && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        return null;
    }

    int deepLink(HttpExchange ex, String query, JsonObject rec) throws IOException {
        Map<String, String> device = new HashMap<>();
        Matcher m = FINGERPRINT.matcher(query != null ? query : "");
        while (m.find()) {
            device.put(m.group(1), m.group(2));
        }
        JsonArray found = new JsonArray();
        for (JsonElement e : readJson(data.resolve("deeplinks.json")).getAsJsonArray()) {
            JsonObject link = e.getAsJsonObject();
            boolean match = true;
            for (Map.Entry<String, JsonElement> f : link.getAsJsonObject("fingerprint").entrySet()) {
                match &= f.getValue().getAsString().equals(device.get(f.getKey()));
            }
            if (match) {
                JsonObject target = new JsonObject();
                target.add("interviewCode", link.get("interviewCode"));
                JsonObject hit = new JsonObject();
                hit.add("target", target);
                found.add(hit);
                break;
            }
        }
        rec.add("reply", found);
        return json(ex, found);
    }

    int interview(HttpExchange ex, String base, String method, String code, String rest, byte[] body, JsonObject rec) throws Exception {
        JsonObject iv = load(code);
        if (iv == null) {
            return send(ex, 404, null, null);
        }
        if (iv.has("_status")) {
            return send(ex, iv.get("_status").getAsInt(), null, null);
        }
        rec.addProperty("code", code);
        Matcher m = ANSWER.matcher(rest);
        if (method.equals("GET") && rest.isEmpty()) {
            // A store file "slow-download" holding MS answers the next download after MS milliseconds.
            Path slow = store.resolve("slow-download");
            if (Files.isRegularFile(slow)) {
                long ms = Long.parseLong(Files.readString(slow).trim());
                Files.delete(slow);
                Thread.sleep(ms);
            }
            return json(ex, download(iv, code, base));
        } else if (method.equals("GET") && rest.equals("videos/")) {
            return iv.has("_videos") ? json(ex, iv.get("_videos")) : send(ex, 404, null, null);
        } else if (method.equals("POST") && (rest.equals("events/") || rest.equals("logs/"))) {
            JsonObject b = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            rec.add("body", b);
            if (b.has("interviewSection") && b.has("event")) {
                synchronized (this) {
                    JsonObject state = state(code), sections = state.getAsJsonObject("sections");
                    String sid = b.get("interviewSection").getAsString();
                    if (!sections.has(sid)) {
                        sections.add(sid, new JsonObject());
                    }
                    JsonObject s = sections.getAsJsonObject(sid);
                    if (b.get("event").getAsString().equals("interview section started") && !s.has("started")) {
                        s.addProperty("started", System.currentTimeMillis());
                    } else if (b.get("event").getAsString().equals("interview section finished")) {
                        s.addProperty("finished", true);
                    }
                    saveState(code, state);
                }
            }
            return send(ex, 201, null, null);
        } else if (method.equals("POST") && m.matches()) {
            return answer(ex, iv, code, m.group(1), m.group(2), body, rec);
        }
        return send(ex, 404, null, null);
    }

    /** The interview from its data file, with the logo made absolute, a survey link, and the answers and section states received so far. */
    JsonObject download(JsonObject iv, String code, String base) throws IOException {
        new ArrayList<>(iv.keySet()).stream().filter(k -> k.startsWith("_")).forEach(iv::remove);
        JsonObject brand = iv.getAsJsonObject("brand");
        if (brand.has("logo") && brand.get("logo").getAsString().startsWith("/")) {
            brand.addProperty("logo", base + brand.get("logo").getAsString());
        }
        // The complete page always offers the survey link, so every interview names a survey.
        if (!iv.has("npsSurveyUrl")) {
            iv.addProperty("npsSurveyUrl", base + "/survey/");
        }
        JsonObject state = state(code), answers = state.getAsJsonObject("answers"), sections = state.getAsJsonObject("sections");
        List<JsonElement> questions = new ArrayList<>();
        iv.getAsJsonArray("questions").forEach(questions::add);
        if (iv.has("sections")) {
            for (JsonElement e : iv.getAsJsonArray("sections")) {
                JsonObject section = e.getAsJsonObject(), s = sections.getAsJsonObject(section.get("id").getAsString());
                section.getAsJsonArray("questions").forEach(questions::add);
                if (s != null && s.has("started")) {
                    section.addProperty("secondsElapsed", Math.max(1, (System.currentTimeMillis() - s.get("started").getAsLong()) / 1000));
                }
                if (s != null && s.has("finished")) {
                    section.addProperty("isFinalSubmission", true);
                }
            }
        }
        for (JsonElement e : questions) {
            JsonObject q = e.getAsJsonObject(), a = answers.getAsJsonObject(q.get("id").getAsString());
            if (a != null) {
                q.add("answer", a.get("answer"));
                q.addProperty("isAnswered", true);
                q.addProperty("uploaded", true);
            }
        }
        return iv;
    }

    int answer(HttpExchange ex, JsonObject iv, String code, String qid, String kind, byte[] body, JsonObject rec) throws IOException {
        rec.addProperty("question", qid);
        rec.addProperty("retryCount", ex.getRequestHeaders().getFirst("X-HvApi-RetryCount"));
        if (!hasQuestion(iv, qid)) {
            return send(ex, 404, null, null);
        }
        JsonObject answer = new JsonObject();
        byte[] upload = null;
        if (kind != null) {
            kind = kind.substring(0, kind.length() - 1);
            Map<String, Part> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            JsonObject fields = new JsonObject();
            parts.forEach((name, p) -> fields.addProperty(name, p.filename != null
                    ? p.filename + " (" + p.type + ", " + p.data.length + " bytes)" : new String(p.data, StandardCharsets.UTF_8)));
            rec.add("parts", fields);
            Part file = parts.get(kind);
            if (file == null || file.filename == null || !file.filename.matches("[\\w.-]+")) {
                return send(ex, 400, null, null);
            }
            upload = file.data;
            answer.addProperty("type", kind);
            answer.addProperty("answer", file.filename);
            answer.addProperty("file", store.resolve("files").resolve(code).resolve(qid).resolve(file.filename).toString());
            answer.addProperty("contentType", file.type);
        } else {
            JsonObject b = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            rec.add("body", b);
            JsonElement value = b.has("answers") ? b.get("answers") : b.get("answer");
            String text = value == null || value.isJsonNull() ? "no-response" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
            String type = b.has("type") ? b.get("type").getAsString() : "non-video";
            if (type.equals("multiple-selection") && value != null && value.isJsonArray()) {
                List<String> picks = new ArrayList<>();
                value.getAsJsonArray().forEach(v -> picks.add(v.getAsString()));
                text = String.join(",", picks);
            }
            answer.addProperty("type", type);
            answer.addProperty("answer", text);
        }
        synchronized (this) {
            // A store file "fail-answers" holding N refuses the next N answer posts with 503.
            Path fail = store.resolve("fail-answers");
            int refuse = Files.isRegularFile(fail) ? Integer.parseInt(Files.readString(fail).trim()) : 0;
            if (refuse > 0) {
                Files.writeString(fail, String.valueOf(refuse - 1));
                return send(ex, 503, null, null);
            }
            JsonObject state = state(code);
            if (state.getAsJsonObject("answers").has(qid) && !inOpenFreeSection(iv, state, qid)) {
                ex.getResponseHeaders().add("X-HvApi-Error", "AlreadyAnswered");
                return send(ex, 409, null, null);
            }
            if (upload != null) {
                Path file = Paths.get(answer.get("file").getAsString());
                Files.createDirectories(file.getParent());
                Files.write(file, upload);
                rec.addProperty("file", file.toString());
            }
            answer.addProperty("time", Instant.now().toString());
            state.getAsJsonObject("answers").add(qid, answer);
            saveState(code, state);
        }
        return send(ex, 201, null, null);
    }

    /** A section the candidate moves around freely takes a changed answer until it is submitted. */
    static boolean inOpenFreeSection(JsonObject iv, JsonObject state, String qid) {
        for (JsonElement e : iv.has("sections") ? iv.getAsJsonArray("sections") : new JsonArray()) {
            JsonObject section = e.getAsJsonObject(), s = state.getAsJsonObject("sections").getAsJsonObject(section.get("id").getAsString());
            for (JsonElement q : section.getAsJsonArray("questions")) {
                if (q.getAsJsonObject().get("id").getAsString().equals(qid)) {
                    return !section.get("forceQuestionResponse").getAsBoolean() && !section.get("restrictNavigation").getAsBoolean()
                            && (s == null || !s.has("finished"));
                }
            }
        }
        return false;
    }

    static boolean hasQuestion(JsonObject iv, String qid) {
        List<JsonElement> questions = new ArrayList<>();
        iv.getAsJsonArray("questions").forEach(questions::add);
        if (iv.has("sections")) {
            iv.getAsJsonArray("sections").forEach(s -> s.getAsJsonObject().getAsJsonArray("questions").forEach(questions::add));
        }
        return questions.stream().anyMatch(q -> q.getAsJsonObject().get("id").getAsString().equals(qid));
    }

    static final class Part {
        String filename, type;
        byte[] data;
    }

    /** Splits a multipart/form-data body into its parts by name. */
    static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType != null ? contentType : "");
        if (!bm.find()) {
            return parts;
        }
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int at = indexOf(all, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2, next = indexOf(all, delim, start);
            if (next < 0 || start > all.length) {
                break;
            }
            int split = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(all, start, split - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
            if (name.find()) {
                Part p = new Part();
                p.filename = file.find() ? file.group(1) : null;
                p.type = type.find() ? type.group(1) : null;
                p.data = Arrays.copyOfRange(all, split + 4, next);
                parts.put(name.group(1), p);
            }
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (in[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The interview of a code from its data file (keys starting with _ are the server's own: _videos, _status). */
    JsonObject load(String code) throws IOException {
        Path file = data.resolve("interviews").resolve(code + ".json");
        return code.matches("\\w+") && Files.isRegularFile(file) ? readJson(file).getAsJsonObject() : null;
    }

    JsonObject state(String code) throws IOException {
        Path file = store.resolve("state").resolve(code + ".json");
        if (Files.isRegularFile(file)) {
            return readJson(file).getAsJsonObject();
        }
        JsonObject state = new JsonObject();
        state.add("answers", new JsonObject());
        state.add("sections", new JsonObject());
        return state;
    }

    void saveState(String code, JsonObject state) throws IOException {
        Files.createDirectories(store.resolve("state"));
        Files.writeString(store.resolve("state").resolve(code + ".json"), GSON.toJson(state));
    }

    static JsonElement readJson(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file));
    }

    static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String kv : query != null ? query.split("&") : new String[0]) {
            String[] p = kv.split("=", 2);
            params.put(p[0], p.length > 1 ? p[1] : "");
        }
        return params;
    }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    int json(HttpExchange ex, JsonElement body) throws IOException {
        return send(ex, 200, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    int file(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return send(ex, 404, null, null);
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
                : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return send(ex, 200, type, Files.readAllBytes(file));
    }

    static int send(HttpExchange ex, int status, String type, byte[] body) {
        try {
            if (type != null) {
                ex.getResponseHeaders().set("Content-Type", type);
            }
            ex.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }
}
