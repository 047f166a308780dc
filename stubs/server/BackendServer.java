// Stands in for the app's HTTP backend (the .php endpoints named by the interfaces in api/) for
// development and tests. Data is seeded from stubs/data.json and held in memory; what the app
// posts is stored and comes back in later reads. Static images and files are served from
// stubs/static/, uploaded report photos from a temporary folder.
//
// Run: java -cp <classes>:<gson.jar> server.BackendServer [port]   (from the project root,
// or with -Dbackend.dir=<path of stubs/>). Tests call BackendServer.ensureStarted().
// Two system properties, read on each request, play a server that fails: while backend.down
// holds a regular expression, the endpoints whose path matches it answer 503; backend.version,
// when set, is the version that getVersion.php announces instead of data.json's.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

public class BackendServer {

    public static final int PORT = 18089;
    private static HttpServer started;

    /** One endpoint: GET handlers return a JsonElement, POST handlers the line of text to show. */
    private interface Handler {
        Object handle(Map<String, String> p) throws IOException;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final File dir;
    private final File uploads;
    private final JsonObject data;
    private final JsonArray users = new JsonArray();
    private final Set<String> tokens = new LinkedHashSet<String>();
    private final Set<String> votes = new HashSet<String>();
    private final Map<String, JsonArray> comments = new HashMap<String, JsonArray>();
    private final Map<String, Handler> gets = new HashMap<String, Handler>();
    private final Map<String, Handler> posts = new HashMap<String, Handler>();
    private int nextUser = 1;
    private int nextUpload = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        BackendServer backend = new BackendServer();
        backend.listen(port, false);
        System.out.println("Backend stand-in listening on http://localhost:" + port
                + " (data from " + backend.dir + ")");
    }

    /** Starts the stand-in on PORT inside this JVM unless it already runs (maybe from another class loader). */
    public static synchronized void ensureStarted() {
        if (started != null) return;
        try {
            started = new BackendServer().listen(PORT, true);
        } catch (BindException e) {
            // The port is taken: another class loader (or process) already started the stand-in.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BackendServer() throws IOException {
        dir = new File(System.getProperty("backend.dir", "stubs")).getAbsoluteFile();
        try (Reader in = new InputStreamReader(Files.newInputStream(new File(dir, "data.json").toPath()),
                StandardCharsets.UTF_8)) {
            data = gson.fromJson(in, JsonObject.class);
        }
        uploads = Files.createTempDirectory("macommune-uploads").toFile();
        uploads.deleteOnExit();
        routes();
    }

    /** Daemon threads (for tests) let the JVM exit while the stand-in still listens. */
    private HttpServer listen(int port, final boolean daemon) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(daemon);
            return t;
        }));
        server.createContext("/", this::exchange);
        // The dispatcher thread takes its daemon status from the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(daemon);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    // ---------------------------------------------------------------- endpoints

    private void routes() {
        gets.put("/getCommune.php", p -> data.get("communes"));
        gets.put("/getActionsCategorie.php", p -> data.get("actionsCategories"));
        gets.put("/getActualitesCategorie.php", p -> data.get("actualitesCategories"));
        gets.put("/getSessionAnnees.php", p -> data.get("sessionAnnees"));
        gets.put("/getAnnees.php", p -> data.get("annees"));
        gets.put("/getVersion.php", p -> {
            JsonArray a = new JsonArray();
            String version = System.getProperty("backend.version");
            if (version == null) a.add(data.get("version"));
            else a.add(version);
            return a;
        });
        gets.put("/getArrondissements.php", p -> list(p.get("id"), "arrondissements"));
        gets.put("/getSession.php", p -> list(p.get("id"), "sessions"));
        gets.put("/getDocuments.php", p -> list(p.get("id"), "documents"));
        gets.put("/getEquipeMunicipale.php", p -> list(p.get("id"), "equipe"));
        gets.put("/getInfos.php", p -> list(p.get("id"), "infos"));
        gets.put("/getInfosMaire.php", p -> list(p.get("id"), "maire"));
        gets.put("/getSignalements.php", p -> list(p.get("id"), "signalements"));
        gets.put("/getActDev.php", p -> withName(list(p.get("id"), "actions"), "actionsCategories"));
        gets.put("/getActualites.php", p -> withName(list(p.get("id"), "actualites"), "actualitesCategories"));
        gets.put("/getDocumentAnnees.php", p -> {
            TreeSet<String> years = new TreeSet<String>();
            for (JsonElement d : list(p.get("id"), "documents")) years.add(str(d, "date").substring(0, 4));
            JsonArray a = new JsonArray();
            for (String y : years.descendingSet()) a.add(categorie(Integer.parseInt(y), y));
            return a;
        });
        gets.put("/getUser.php", p -> {
            JsonArray a = new JsonArray();
            for (JsonElement u : users)
                if (numero(str(u, "numero")).equals(numero(p.get("id")))) a.add(userApp(u.getAsJsonObject()));
            return a;
        });
        gets.put("/getComments.php", p -> comments("action", p.get("id")));
        gets.put("/getSessionComments.php", p -> comments("session", p.get("id")));

        posts.put("/register.php", p -> {
            if (blank(p.get("et_nom")) || blank(p.get("et_numero"))) return "Nom et numéro obligatoires";
            if (commune(p.get("scommunes")) == null) return "Commune inconnue";
            JsonObject u = null;
            for (JsonElement e : users)
                if (numero(str(e, "numero")).equals(numero(p.get("et_numero")))) u = e.getAsJsonObject();
            String answer = "Numéro déjà enregistré, informations mises à jour";
            if (u == null) {
                u = new JsonObject();
                u.addProperty("id", nextUser++);
                users.add(u);
                answer = "Enregistrement réussi";
            }
            setUser(u, p.get("et_nom"), p.get("et_prenom"), p.get("et_numero"), p.get("scommunes"));
            return answer;
        });
        posts.put("/update.php", p -> {
            JsonObject u = user(p.get("id"));
            if (u == null) return "Utilisateur inconnu";
            if (blank(p.get("nom")) || blank(p.get("et_numero"))) return "Nom et numéro obligatoires";
            if (commune(p.get("scommunes")) == null) return "Commune inconnue";
            setUser(u, p.get("nom"), p.get("et_prenom"), p.get("et_numero"), p.get("scommunes"));
            return "Informations mises à jour";
        });
        posts.put("/fcminsert.php", p -> {
            if (blank(p.get("fcmtoken"))) return "Aucun token reçu";
            return tokens.add(p.get("fcmtoken")) ? "Token enregistré" : "Token déjà enregistré";
        });
        posts.put("/postComment.php", p -> comment(p, "action", "actions"));
        posts.put("/postSessionComment.php", p -> comment(p, "session", "sessions"));
        posts.put("/postVote.php", p -> {
            JsonObject action = find("actions", p.get("action"));
            if (action == null) return "Action inconnue";
            if (!votes.add(p.get("user") + ":" + p.get("action"))) return "Vous aimez déjà cette action";
            action.addProperty("nbreLikes", action.get("nbreLikes").getAsInt() + 1);
            return "Merci pour votre vote";
        });
        posts.put("/signalement.php", p -> {
            if (blank(p.get("message")) || blank(p.get("categorie"))) return "Description et catégorie obligatoires";
            if (commune(p.get("commune")) == null) return "Commune inconnue";
            String image = "";
            if (!blank(p.get("image")) && !"image".equals(p.get("image"))) {
                byte[] jpeg;
                try {
                    jpeg = Base64.getMimeDecoder().decode(p.get("image"));
                } catch (IllegalArgumentException e) {
                    jpeg = new byte[0];
                }
                if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xFF || (jpeg[1] & 0xff) != 0xD8) return "Image illisible";
                String name = "signalement_" + nextUpload++ + ".jpg";
                File f = new File(uploads, name);
                Files.write(f.toPath(), jpeg);
                f.deleteOnExit();
                image = "uploads/" + name;
            }
            JsonObject s = new JsonObject();
            s.addProperty("message", p.get("message"));
            s.addProperty("type", p.get("categorie"));
            s.addProperty("date", now());
            s.addProperty("image", image);
            list(p.get("commune"), "signalements").add(s);
            return "Signalement envoyé";
        });
    }

    /** The list under key for commune id, or an empty list for an unknown commune. */
    private JsonArray list(String id, String key) {
        JsonObject c = id == null ? null : data.getAsJsonObject("parCommune").getAsJsonObject(id);
        return c == null ? new JsonArray() : c.getAsJsonArray(key);
    }

    /** Copies of items, each with "name" set to the name of its category (idcat) in the shared list. */
    private JsonArray withName(JsonArray items, String categories) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            for (JsonElement c : data.getAsJsonArray(categories))
                if (str(c, "id").equals(str(o, "idcat"))) o.add("name", c.getAsJsonObject().get("name"));
            out.add(o);
        }
        return out;
    }

    /** The item with that id in any commune's list under key. */
    private JsonObject find(String key, String id) {
        for (Map.Entry<String, JsonElement> c : data.getAsJsonObject("parCommune").entrySet())
            for (JsonElement e : c.getValue().getAsJsonObject().getAsJsonArray(key))
                if (str(e, "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject commune(String id) {
        for (JsonElement c : data.getAsJsonArray("communes"))
            if (str(c, "id").equals(id)) return c.getAsJsonObject();
        return null;
    }

    private JsonObject user(String id) {
        for (JsonElement u : users)
            if (str(u, "id").equals(id)) return u.getAsJsonObject();
        return null;
    }

    private static void setUser(JsonObject u, String nom, String prenom, String numero, String commune) {
        u.addProperty("nom", nom);
        u.addProperty("prenom", prenom == null ? "" : prenom);
        u.addProperty("numero", numero.trim());
        u.addProperty("commune", commune);
    }

    /** A stored user as UserApp reads it: the commune's name and logo instead of its id. */
    private JsonObject userApp(JsonObject u) {
        JsonObject c = commune(str(u, "commune"));
        JsonObject o = new JsonObject();
        o.add("id", u.get("id"));
        o.add("nom", u.get("nom"));
        o.add("prenom", u.get("prenom"));
        o.add("commune", c.get("name"));
        o.add("logoCommune", c.get("logo"));
        return o;
    }

    private JsonArray comments(String kind, String id) {
        JsonArray a = comments.get(kind + ":" + id);
        return a == null ? new JsonArray() : a;
    }

    private String comment(Map<String, String> p, String kind, String listKey) {
        if (blank(p.get("commentaire"))) return "Commentaire vide";
        JsonObject u = user(p.get("user"));
        if (u == null) return "Utilisateur inconnu";
        if (find(listKey, p.get(kind)) == null) return kind.equals("action") ? "Action inconnue" : "Session inconnue";
        JsonObject c = new JsonObject();
        c.addProperty("commentaire", p.get("commentaire"));
        c.add("nom", u.get("nom"));
        c.add("prenom", u.get("prenom"));
        c.addProperty("date", now());
        String k = kind + ":" + p.get(kind);
        if (!comments.containsKey(k)) comments.put(k, new JsonArray());
        comments.get(k).add(c);
        return "Commentaire ajouté";
    }

    private static JsonObject categorie(int id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        return o;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    /** The app sends the number to getUser.php as an int, so leading zeros are not significant. */
    private static String numero(String n) {
        return n == null ? "" : n.trim().replaceFirst("^0+(?=.)", "");
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).format(new Date());
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.contains("..")) {
                send(ex, 404, "text/plain; charset=utf-8", "Introuvable");
            } else if (path.startsWith("/images/") || path.startsWith("/files/")) {
                file(ex, new File(dir, "static" + path));
            } else if (path.startsWith("/uploads/")) {
                file(ex, new File(uploads, path.substring("/uploads/".length())));
            } else if (path.matches(System.getProperty("backend.down", "(?!)"))) {
                send(ex, 503, "text/plain; charset=utf-8", "Service indisponible");
            } else if (!gets.containsKey(path) && !posts.containsKey(path)) {
                send(ex, 404, "text/plain; charset=utf-8", "Introuvable : " + path);
            } else {
                Handler h = ("POST".equals(method) ? posts : gets).get(path);
                if (h == null) {
                    send(ex, 405, "text/plain; charset=utf-8", "Méthode non permise : " + method);
                    return;
                }
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                if ("POST".equals(method))
                    p.putAll(form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)));
                String body;
                synchronized (this) {
                    Object out = h.handle(p);
                    body = out instanceof String ? (String) out : gson.toJson((JsonElement) out);
                }
                send(ex, 200, "POST".equals(method) ? "text/plain; charset=utf-8" : "application/json; charset=utf-8", body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "Erreur du serveur : " + e);
        } finally {
            ex.close();
        }
    }

    private static void file(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", "Introuvable");
            return;
        }
        String n = f.getName().toLowerCase(Locale.ROOT);
        String type = n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".pdf") ? "application/pdf"
                : n.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Decodes a query string or an application/x-www-form-urlencoded body (UTF-8). */
    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        if (s == null || s.isEmpty()) return p;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return p;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
