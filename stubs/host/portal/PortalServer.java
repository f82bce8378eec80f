// Stand-in for the portal server (portal.example) and the log server (api.logs.example), which
// can't be had. Used by the tests and the start command. It serves both hosts over HTTPS on
// 127.0.0.1:443 with the key in target/portal-key.p12 and works on the data in
// stubs/portal-data.txt (paths relative to the working directory, the project root).
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {
    private static final Path DATA = Path.of("stubs/portal-data.txt");
    private static final Path KEY = Path.of("target/portal-key.p12");
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final List<String> EMPLOYEE_KEYS = List.of("empid", "name", "designation", "pin",
            "is_pin", "is_qr", "is_nfc", "is_iris", "qr", "tagid", "iristemplate", "datachange");
    /** datachange values (ACTIVE, NEW, CHANGE) for which name, designation and photo are sent. */
    private static final Set<String> WITH_NAMES = Set.of("1", "2", "4");
    private static final Pattern JSON_FILE = Pattern.compile("\"file\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static final class Company {
        String name;
        int limit;
        String isproject;
        final Map<String, String> users = new LinkedHashMap<>();
        final List<Map<String, String>> projects = new ArrayList<>();
        final List<Map<String, String>> employees = new ArrayList<>();
    }

    private static final class Device {
        Company company;
        String name;
        String id;
        String token;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static List<Company> companies = new ArrayList<>();
    private static final Map<String, Device> devices = new HashMap<>();
    private static final List<String> uploads = new ArrayList<>();
    private static int nextDeviceId = 1;

    private PortalServer() {
    }

    /** Loads the data file and starts the server on 127.0.0.1:443; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        reset();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEY)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", PortalServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "portal-stand-in");
                t.setDaemon(true);
                return t;
            }));
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reloads the data file and forgets registered devices, their tokens and uploaded logs. */
    public static synchronized void reset() {
        companies = load();
        devices.clear();
        uploads.clear();
        nextDeviceId = 1;
    }

    /** The uploaded log files so far, decoded to text, oldest first. */
    public static synchronized List<String> uploadedLogs() {
        return new ArrayList<>(uploads);
    }

    /**
     * Sets one field of an employee in memory, as if edited on the portal; the field is a key of
     * the data file's employee lines, e.g. setEmployee("E001", "datachange", "3").
     */
    public static synchronized void setEmployee(String empid, String field, String value) {
        if (!EMPLOYEE_KEYS.contains(field) || field.equals("empid"))
            throw new IllegalArgumentException("no employee field " + field);
        for (Company c : companies)
            for (Map<String, String> e : c.employees)
                if (e.get("empid").equals(empid)) {
                    e.put(field, value);
                    return;
                }
        throw new IllegalArgumentException("no employee " + empid);
    }

    // ---- data file ----

    private static List<Company> load() {
        List<String> lines;
        try {
            lines = Files.readAllLines(DATA, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Company> result = new ArrayList<>();
        Set<String> usernames = new HashSet<>();
        Set<String> empids = new HashSet<>();
        Company c = null;
        for (int n = 1; n <= lines.size(); n++) {
            String line = lines.get(n - 1).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String where = DATA + ":" + n + ": ";
            int colon = line.indexOf(':');
            if (colon < 0) throw new IllegalStateException(where + "no \"kind:\"");
            String kind = line.substring(0, colon).trim();
            Map<String, String> f = new LinkedHashMap<>();
            for (String part : line.substring(colon + 1).split("\\|")) {
                int eq = part.indexOf('=');
                if (eq < 0) throw new IllegalStateException(where + "no key=value in \"" + part.trim() + "\"");
                f.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
            List<String> keys = switch (kind) {
                case "company" -> List.of("name", "limit", "isproject");
                case "user" -> List.of("username", "password");
                case "project" -> List.of("id", "name");
                case "employee" -> EMPLOYEE_KEYS;
                default -> throw new IllegalStateException(where + "unknown kind " + kind);
            };
            if (!f.keySet().equals(Set.copyOf(keys)))
                throw new IllegalStateException(where + kind + " needs exactly the keys " + keys);
            if (kind.equals("company")) {
                c = new Company();
                c.name = f.get("name");
                if (!f.get("limit").matches("\\d+")) throw new IllegalStateException(where + "limit is not a number");
                c.limit = Integer.parseInt(f.get("limit"));
                c.isproject = f.get("isproject");
                result.add(c);
                continue;
            }
            if (c == null) throw new IllegalStateException(where + kind + " before any company");
            switch (kind) {
                case "user" -> {
                    if (!usernames.add(f.get("username")))
                        throw new IllegalStateException(where + "username used twice");
                    c.users.put(f.get("username"), f.get("password"));
                }
                case "project" -> c.projects.add(f);
                default -> {
                    if (!empids.add(f.get("empid")))
                        throw new IllegalStateException(where + "empid used twice");
                    c.employees.add(f);
                }
            }
        }
        return result;
    }

    // ---- HTTP ----

    private record Reply(int status, String type, String body) {
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String route = ex.getRequestMethod() + " " + host + ex.getRequestURI().getPath();
            Reply reply;
            synchronized (PortalServer.class) {
                reply = route(route, new String(body, StandardCharsets.UTF_8));
            }
            byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private static Reply route(String route, String body) {
        if (route.equals("GET portal.example/"))
            return new Reply(200, "text/plain; charset=utf-8", "portal stand-in\n");
        if (route.equals("POST api.logs.example/api/uploadLog"))
            return uploadLog(body);
        if (route.startsWith("POST portal.example/")) {
            String path = route.substring("POST portal.example".length());
            if (path.equals("/admin/users/xmllogin.xml") || path.equals("/admin/Userxml/xmlgetprojects")
                    || path.equals("/admin/Userxml/xmlgetemployees")) {
                String xml;
                try {
                    Map<String, String> p = form(body);
                    xml = path.endsWith("xmllogin.xml") ? login(p)
                            : path.endsWith("xmlgetprojects") ? projects(p) : employees(p);
                } catch (RuntimeException e) {
                    xml = "<response><message>F</message></response>";
                }
                return new Reply(200, "text/xml; charset=utf-8", xml);
            }
        }
        return new Reply(404, "text/plain; charset=utf-8", "not found\n");
    }

    /** The form's parameters; of a repeated parameter the first value is kept. */
    private static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            p.putIfAbsent(key, value);
        }
        return p;
    }

    // ---- portal ----

    private static String login(Map<String, String> p) {
        String username = p.getOrDefault("username", "");
        String password = p.getOrDefault("password", "");
        String deviceid = p.getOrDefault("deviceid", "");
        String token = p.getOrDefault("token", "");
        boolean credentials = !username.isEmpty() || !password.isEmpty();
        if (deviceid.isEmpty() || (credentials && (username.isEmpty() || password.isEmpty())))
            return message("IP");
        if (deviceid.equals("0")) {
            String dvcname = p.getOrDefault("dvcname", "");
            if (!credentials || dvcname.isEmpty() || !p.getOrDefault("dvcset", "").matches("[1-9]|1[0-5]"))
                return message("IP");
            String refusal = checkCredentials(username, password);
            if (refusal != null) return message(refusal);
            Company c = companyOf(username);
            long count = devices.values().stream().filter(d -> d.company == c).count();
            if (count >= c.limit) return message("LO");
            Device d = new Device();
            d.company = c;
            d.name = dvcname;
            d.id = Integer.toString(nextDeviceId++);
            devices.put(d.id, d);
            return loggedIn(d);
        }
        Device d = devices.get(deviceid);
        if (d == null) return message("ID");
        if (credentials) {
            String refusal = checkCredentials(username, password);
            if (refusal != null) return message(refusal);
            if (companyOf(username) != d.company) return message("ID");
        } else if (token.isEmpty() || token.equals("null")) {
            return message("IP");
        } else if (!token.equals(d.token)) {
            return message("TE");
        }
        return loggedIn(d);
    }

    private static String checkCredentials(String username, String password) {
        Company c = companyOf(username);
        if (c == null) return "IU";
        return c.users.get(username).equals(password) ? null : "IPW";
    }

    private static Company companyOf(String username) {
        for (Company c : companies)
            if (c.users.containsKey(username)) return c;
        return null;
    }

    /** Issues the device a new token (the old one expires) and answers S. */
    private static String loggedIn(Device d) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        d.token = HexFormat.of().formatHex(bytes);
        return "<response><message>S</message>" + tag("token", d.token) + tag("deviceid", d.id)
                + tag("isproject", d.company.isproject) + "</response>";
    }

    /** ID for an unknown device, TE for a token that is not the device's current one, else null. */
    private static String refusal(Map<String, String> p) {
        Device d = devices.get(p.getOrDefault("deviceid", ""));
        if (d == null) return "ID";
        return p.getOrDefault("token", "").equals(d.token) ? null : "TE";
    }

    private static String projects(Map<String, String> p) {
        String refusal = refusal(p);
        if (refusal != null) return "<response>" + tag("message", refusal) + "<valid>0</valid></response>";
        StringBuilder x = new StringBuilder("<response><message>S</message><valid>1</valid>");
        for (Map<String, String> project : devices.get(p.get("deviceid")).company.projects)
            x.append("<project>").append(tag("id", project.get("id"))).append(tag("name", project.get("name")))
                    .append("</project>");
        return x.append("</response>").toString();
    }

    private static String employees(Map<String, String> p) {
        String refusal = refusal(p);
        if (refusal != null) return "<response>" + tag("message", refusal) + "<valid>0</valid></response>";
        Device d = devices.get(p.get("deviceid"));
        StringBuilder x = new StringBuilder("<response><message>S</message>").append(tag("devicename", d.name));
        for (Map<String, String> e : d.company.employees) {
            x.append("<editemp>");
            for (String key : List.of("empid", "is_pin", "is_qr", "is_nfc", "is_iris", "datachange"))
                x.append(tag(key, e.get(key)));
            if (WITH_NAMES.contains(e.get("datachange")))
                x.append(tag("empname", e.get("name"))).append(tag("empdesig", e.get("designation")))
                        .append(tag("empphoto", ""));
            for (String key : List.of("pin", "qr", "tagid", "iristemplate"))
                x.append(tag(key, e.get(key)));
            x.append("</editemp>");
        }
        return x.append("</response>").toString();
    }

    private static String message(String code) {
        return "<response>" + tag("message", code) + "</response>";
    }

    /** One element; an empty value is written as a single space, which the app reads as empty. */
    private static String tag(String name, String value) {
        String text = value == null || value.isEmpty() ? " "
                : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    // ---- log server ----

    private static Reply uploadLog(String body) {
        Matcher m = JSON_FILE.matcher(body);
        try {
            if (!m.find() || m.group(1).isEmpty()) throw new IllegalArgumentException("no file");
            byte[] file = Base64.getDecoder().decode(unescapeJson(m.group(1)));
            uploads.add(new String(file, StandardCharsets.UTF_8));
            return new Reply(200, "application/json", "{\"status\":\"success\"}");
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return new Reply(400, "application/json", "{\"status\":\"error\"}");
        }
    }

    /** Undoes JSON string escapes, e.g. "\/" and "\u003d" as JSON writers may write in Base64. */
    private static String unescapeJson(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
            } else if (s.charAt(++i) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(s.charAt(i)); // \" \\ \/ (other escapes don't occur in Base64)
            }
        }
        return b.toString();
    }
}
