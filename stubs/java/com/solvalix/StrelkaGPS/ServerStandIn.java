package com.solvalix.StrelkaGPS;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the app's server, which cannot be had. A small HTTP server on 127.0.0.1 (free
 * port) that answers DbSyncClient's protocol: a multipart part "p1" holding the IV, the key and
 * the Base64 of the encrypted "k=v&&" parameters; the answer is the encrypted GZIP of text lines.
 * Its cipher is the app's own: it uses a DbSyncClient's encrypt/decrypt (that client makes one
 * request here first so that it holds the cipher settings) and names no algorithm.
 * It serves the cameras of standin/cameras.csv (plain CSV records) and keeps, while it runs, what
 * the app saves: the database sources, the settings sets and the user points (a new cloud
 * password is only acknowledged); setUpdate(file) gives it a package to serve on GET. It never
 * sends the licence record line: every client stays unregistered.
 * Use: new ServerStandIn(context) starts it and points the app at it (preferences "db_ServerUrl"
 * and "newver_Url", and "files_Url" for the voice packets and object blocks it serves on GET from
 * standin/files/); stop() ends it.
 */
public class ServerStandIn {
    final HttpServer server;
    final DbSyncClient cipher;
    boolean ready = false;
    final List<String> cameras = new ArrayList<>();
    /** sent e-mails: the addresses a password was asked for */
    final List<String> passwordRequests = new ArrayList<>();
    /** database sources, one line each in the answer form "type;enabled;name;summary;url;format;types" */
    final List<String> sources = new ArrayList<>();
    /** settings sets per list ("0" public, "1" the user's): id -> {name, comment, xml} */
    final Map<String, Map<String, String[]>> sets = new LinkedHashMap<>();
    /** user points: uuid -> "uuid,lon,lat,type,speed,dirtype,bearing,status,text" */
    final Map<String, String> userPoints = new LinkedHashMap<>();
    File update;
    /** the parameters of the last request, for tests */
    volatile Map<String, String> lastParams;

    public ServerStandIn(Context context) throws Exception {
        InputStream in = ServerStandIn.class.getResourceAsStream("/standin/cameras.csv");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) if (line.trim().length() > 0) cameras.add(line.trim());
        reader.close();
        resetSources();
        sets.put("0", new LinkedHashMap<String, String[]>());
        sets.put("1", new LinkedHashMap<String, String[]>());

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("db_ServerUrl", base + "d.php").putString("newver_Url", base + "getfile.php")
                .putString("files_Url", base + "files/").commit();
        // one request of the app's client, refused, leaves the cipher settings in that client
        cipher = new DbSyncClient(null, context);
        cipher.requestFromServer(null, "r");
        ready = true;
    }

    public void stop() {
        server.stop(0);
    }

    public void setUpdate(File apk) {
        update = apk;
    }

    public synchronized void addSet(int list, String name, String comment, String xml) {
        sets.get("" + list).put(UUID.randomUUID().toString().toUpperCase(), new String[]{name, comment, xml});
    }

    void resetSources() {
        sources.clear();
        for (String type : new String[]{"0", "1", "2", "100", "300"})
            sources.add(type + ";" + (type.equals("0") ? 1 : 0) + ";;;;1;");
    }

    synchronized void handle(HttpExchange ex) {
        try {
            if (ex.getRequestMethod().equals("GET")) {
                if (ex.getRequestURI().getPath().startsWith("/files/")) serveFiles(ex); else
                serveUpdate(ex);
                return;
            }
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
            if (!ready) {
                ex.sendResponseHeaders(503, -1);
                return;
            }
            // the part's text: digit, capital, IV(16), capital, small letter, key(16), Base64
            String part = body.substring(body.indexOf("\r\n\r\n") + 4);
            part = part.substring(0, part.indexOf("\r\n--*****"));
            cipher.iv = part.substring(2, 18);
            cipher.key = part.substring(20, 36);
            byte[] plain = cipher.decrypt(Base64.getMimeDecoder().decode(part.substring(36)));
            Map<String, String> params = new LinkedHashMap<>();
            for (String pair : new String(plain, StandardCharsets.UTF_8).replace("\0", "").split("&&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            lastParams = params;
            StringBuilder out = new StringBuilder();
            answer(params, out);

            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(zipped);
            gz.write(out.toString().getBytes(StandardCharsets.UTF_8));
            gz.close();
            // padded with zeros to whole blocks of 16, as the client pads its own requests
            byte[] data = zipped.toByteArray();
            byte[] padded = new byte[(data.length + 15) / 16 * 16];
            System.arraycopy(data, 0, padded, 0, data.length);
            byte[] reply = cipher.encrypt(padded);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignore) {
            }
        } finally {
            ex.close();
        }
    }

    void answer(Map<String, String> p, StringBuilder out) {
        String cmd = p.get("f");
        if (cmd == null) cmd = "";
        switch (cmd) {
            case "getdb": {
                String mode = p.containsKey("m") ? p.get("m") : "0";
                if ("1".equals(p.get("cv")) && update != null)
                    out.append("#MSG=Доступна новая версия программы\n");
                out.append("#COUNT=").append(cameras.size()).append('\n');
                for (String camera : cameras) out.append(camera).append('\n');
                // modes with user points (1, 3, 101) get the user's points after the cameras
                if ((mode.equals("1") || mode.equals("3") || mode.equals("101")) && !userPoints.isEmpty()) {
                    out.append("#MODE=2\n");
                    for (String point : userPoints.values()) out.append(point).append('\n');
                }
                break;
            }
            case "loadup": {
                // "upN" = "uuid;lon;lat;type;speed;dirtype;bearing;status;text" (the export's form)
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (!e.getKey().startsWith("up")) continue;
                    String[] v = e.getValue().split(";", -1);
                    if (v.length < 9) continue;
                    if (v[7].equals("5")) userPoints.remove(v[0]);
                    else userPoints.put(v[0], String.join(",", v));
                }
                out.append("#MODE=2\n");
                for (String point : userPoints.values()) out.append(point).append('\n');
                break;
            }
            case "getpwd": {
                String mail = p.containsKey("eml") ? p.get("eml") : "";
                if (mail.length() < 5) {
                    out.append("#ERRMSG=No e-mail given\n");
                } else {
                    passwordRequests.add(mail);
                    out.append("#MSG=The password was sent to ").append(mail).append('\n');
                }
                break;
            }
            case "setpwd":
                out.append("##PWDOK##\n");
                break;
            case "getdbs":
                if ("1".equals(p.get("dbsdel"))) resetSources();
                else if (p.containsKey("dbs0")) {
                    sources.clear();
                    // sent as "type;enabled;format;name;url;description;types;" (extra fields for own ones)
                    for (int i = 0; p.containsKey("dbs" + i); i++) {
                        String[] v = p.get("dbs" + i).split(";", -1);
                        int type = Integer.parseInt(v[0]);
                        if (type == -1) type = 1001 + i;
                        sources.add(type + ";" + v[1] + ";" + (v.length > 6 ? v[3] + ";" + v[5] + ";" + v[4] + ";" + v[2] + ";" + v[6] : ";;;1;"));
                    }
                }
                for (String source : sources) out.append(source).append('\n');
                break;
            case "slsave":
            case "sldel":
            case "slist":
            case "slload": {
                Map<String, String[]> list = sets.get("1".equals(p.get("lt")) ? "1" : "0");
                String id = p.get("uuid");
                if (cmd.equals("slload")) {
                    String[] set = list.get(id);
                    if (set != null) out.append(set[2]).append('\n');
                    else out.append("#ERRMSG=No such set\n");
                    break;
                }
                if (cmd.equals("slsave") && id != null && p.get("xml") != null) {
                    // the set's name and comment are the title and descr of the settings XML
                    String xml = p.get("xml");
                    list.put(id, new String[]{attribute(xml, "title"), attribute(xml, "descr"), xml});
                }
                if (cmd.equals("sldel") && id != null) list.remove(id);
                for (Map.Entry<String, String[]> e : list.entrySet())
                    out.append(e.getKey()).append(';').append(e.getValue()[0]).append(';').append(e.getValue()[1]).append('\n');
                break;
            }
            case "r":
                out.append("Not registered\n");
                break;
            default:
                out.append("#ERRMSG=Unknown command\n");
        }
    }

    static String attribute(String xml, String name) {
        int at = xml.indexOf(name + "='");
        if (at < 0) return "";
        at += name.length() + 2;
        return xml.substring(at, xml.indexOf('\'', at));
    }

    void serveUpdate(HttpExchange ex) throws Exception {
        boolean beta = ex.getRequestURI().toString().contains("fid=2");
        if (update == null || beta) {
            byte[] none = "no file".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, none.length);
            ex.getResponseBody().write(none);
            return;
        }
        ex.sendResponseHeaders(200, update.length());
        OutputStream os = ex.getResponseBody();
        InputStream is = new FileInputStream(update);
        byte[] buf = new byte[65536];
        for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
        is.close();
    }

    /**
     * The voice-packet site: GET /files/... answers from standin/files/ (voices/voices.txt, the
     * packet "beep" whose sounds are all its tone.wav, its demo.wav, oblocks/); 404 otherwise.
     */
    void serveFiles(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        InputStream in = path.contains("..") ? null : ServerStandIn.class.getResourceAsStream("/standin" + path);
        if (in == null && path.startsWith("/files/voices/beep/") && path.endsWith(".wav"))
            in = ServerStandIn.class.getResourceAsStream("/standin/files/voices/beep/tone.wav");
        if (in == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = readAll(in);
        in.close();
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }
}
