/*
 * Stand-in for Google's Drive v2 REST server: a small local HTTP server that answers the
 * Drive v2 calls the app makes (files list/get/insert/update/delete, resumable uploads, the
 * batch endpoint and download URLs) and keeps the cloud in a local folder, so every client
 * pointed at the same server (or a later server on the same folder) sees the same files. Point
 * the app at it with -Ddatasync.drive.rootUrl=http://127.0.0.1:PORT/ (the README says how to
 * start one by hand, with arguments PORT FOLDER).
 */
package drive.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class DriveServer
{
    /** The id the parent alias 'appdata' stands for. */
    public static final String APPDATA_ID = "appdata-folder";
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private final int requestedPort;
    private final File folder;
    private HttpServer server;
    private ExecutorService executor;
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();

    /** A started resumable upload: what it creates or replaces and the bytes received so far. */
    private static class Upload
    {
        String fileId;
        JsonObject metadata;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    /** An answer to one request, written to the exchange or into a batch part. */
    private static class Response
    {
        int status;
        String contentType;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<String, String>();

        Response(int status, String contentType, byte[] body)
        {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public DriveServer(int port, File folder)
    {
        this.requestedPort = port;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = new File(args.length > 1 ? args[1] : "drive-cloud");
        DriveServer s = new DriveServer(port, folder);
        s.start();
        System.out.println("Drive stand-in serving " + folder.getAbsolutePath() + " at http://127.0.0.1:" + s.getPort() + "/");
    }

    public void start() throws IOException
    {
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop()
    {
        if(server != null) server.stop(0);
        if(executor != null) executor.shutdownNow();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        Response r;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            Map<String, String> headers = new HashMap<String, String>();
            for(Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                headers.put(e.getKey().toLowerCase(Locale.US), e.getValue().get(0));
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            if(host == null) host = "127.0.0.1:" + getPort();
            r = handle(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), headers, body, "http://" + host);
        } catch(Exception e) {
            r = error(500, "backendError", String.valueOf(e));
        }
        for(Map.Entry<String, String> h : r.headers.entrySet()) exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        if(r.contentType != null) exchange.getResponseHeaders().set("Content-Type", r.contentType);
        if(r.body == null || r.body.length == 0) {
            exchange.sendResponseHeaders(r.status, -1);
        } else {
            exchange.sendResponseHeaders(r.status, r.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(r.body);
        }
        exchange.close();
    }

    /**
     * No request is checked for an Authorization header, so any token or none is served, whereas
     * Drive answers 401 to a call without a valid OAuth token. Only the routes below exist here;
     * any other Drive v2 resource, such as about or changes, gets a 404 notFound error.
     */
    private Response handle(String method, String path, String rawQuery, Map<String, String> headers, byte[] body, String base) throws IOException
    {
        Map<String, String> query = parseQuery(rawQuery);
        if(path.equals("/batch") && method.equals("POST")) return batch(headers, body, base);
        if(path.startsWith("/download/") && method.equals("GET")) return download(path.substring("/download/".length()));
        if(path.startsWith("/drive/v2/files")) {
            // A path such as /drive/v2/files/ID/trash or /ID/copy, which Drive serves, is read
            // here as one id containing a slash. readMeta refuses such an id, so the call gets
            // 404.
            String id = fileIdOf(path.substring("/drive/v2/files".length()));
            if(id == null) {
                if(method.equals("GET")) return list(query.get("q"), query.get("pageToken"), base);
                if(method.equals("POST")) return json(200, create(parseObject(body), null), base, null);
            } else {
                if(method.equals("GET")) return get(id, query.get("fields"), base);
                if(method.equals("PUT")) return update(id, parseObject(body), null, base);
                if(method.equals("DELETE")) return delete(id);
            }
        }
        if(path.startsWith("/upload/drive/v2/files")) {
            String id = fileIdOf(path.substring("/upload/drive/v2/files".length()));
            String uploadType = query.get("uploadType");
            if(query.containsKey("upload_id") && method.equals("PUT")) return uploadChunk(query.get("upload_id"), headers, body, base);
            if((id == null && method.equals("POST")) || (id != null && method.equals("PUT"))) {
                // Only resumable uploads are taken. uploadType=media or multipart, which Drive v2
                // also accepts, gets a 400 invalid error here.
                if("resumable".equals(uploadType)) return startResumable(id, parseObject(body), base);
                return error(400, "invalid", "Unknown uploadType: " + uploadType);
            }
        }
        return error(404, "notFound", "Not Found: " + method + " " + path);
    }

    /** "" or "/ID" after the files path: null for the collection, else the decoded id. */
    private static String fileIdOf(String rest) throws IOException
    {
        if(rest.isEmpty() || rest.equals("/")) return null;
        return URLDecoder.decode(rest.substring(1), "UTF-8");
    }

    // ---- files ----

    /** Pages of 100 files, Drive's default; the next page's token is the count of files before it. */
    private synchronized Response list(String q, String pageToken, String base) throws IOException
    {
        List<String[]> clauses = new ArrayList<String[]>();
        // Only clauses of the form name = 'value' or name = true/false, joined by and, are parsed,
        // and only on trashed, title and mimeType. Drive's query language also has or, not,
        // contains, in parents and other operators; here those give a 400 Invalid Value error.
        if(q != null && !q.trim().isEmpty()) {
            for(String clause : q.split("(?i)\\s+and\\s+")) {
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("\\s*(\\w+)\\s*=\\s*('((?:[^'\\\\]|\\\\.)*)'|true|false)\\s*").matcher(clause);
                if(!m.matches()) return error(400, "invalid", "Invalid Value: q");
                String value = m.group(3) != null ? m.group(3).replace("\\'", "'").replace("\\\\", "\\") : m.group(2);
                clauses.add(new String[] {m.group(1), value});
            }
        }
        JsonArray items = new JsonArray();
        // maxResults is never read, so every page holds up to 100 files, whereas Drive lets the
        // client choose the page size. The fields parameter is also ignored for lists.
        int skip = pageToken == null ? 0 : Integer.parseInt(pageToken), matched = 0;
        for(JsonObject meta : allFiles()) {
            boolean matches = true;
            for(String[] c : clauses) {
                String actual;
                if(c[0].equals("trashed")) actual = String.valueOf(meta.get("trashed").getAsBoolean());
                else if(c[0].equals("title") || c[0].equals("mimeType")) actual = meta.has(c[0]) ? meta.get(c[0]).getAsString() : null;
                else return error(400, "invalid", "Invalid Value: q");
                if(!c[1].equals(actual)) matches = false;
            }
            if(matches && matched++ >= skip && items.size() < 100) items.add(describe(meta, base));
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if(matched > skip + 100) result.addProperty("nextPageToken", "" + (skip + 100));
        result.add("items", items);
        return new Response(200, "application/json; charset=UTF-8", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized Response get(String id, String fields, String base) throws IOException
    {
        JsonObject meta = readMeta(id);
        if(meta == null) return notFound(id);
        return json(200, meta, base, fields);
    }

    private synchronized Response delete(String id) throws IOException
    {
        JsonObject meta = readMeta(id);
        if(meta == null) return notFound(id);
        deleteTree(id);
        return new Response(204, null, null);
    }

    private void deleteTree(String id) throws IOException
    {
        for(JsonObject child : allFiles()) {
            for(JsonElement p : child.getAsJsonArray("parents")) {
                if(p.getAsString().equals(id)) deleteTree(child.get("id").getAsString());
            }
        }
        metaFile(id).delete();
        dataFile(id).delete();
    }

    private synchronized Response update(String id, JsonObject body, byte[] content, String base) throws IOException
    {
        JsonObject meta = readMeta(id);
        if(meta == null) return notFound(id);
        Response bad = applyMetadata(meta, body);
        if(bad != null) return bad;
        if(content != null) Files.write(dataFile(id).toPath(), content);
        meta.addProperty("modified", System.currentTimeMillis());
        writeMeta(meta);
        return json(200, meta, base, null);
    }

    /** Creates a file from the given metadata (and content, if any); returns null when a parent is unknown. */
    private synchronized JsonObject create(JsonObject body, byte[] content) throws IOException
    {
        JsonObject meta = new JsonObject();
        meta.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        meta.addProperty("title", "Untitled");
        meta.addProperty("mimeType", "application/octet-stream");
        meta.addProperty("trashed", false);
        meta.add("parents", new JsonArray());
        if(applyMetadata(meta, body) != null) return null;
        // A file created with no parents goes into the appdata folder here, while Drive puts such
        // a file in the user's root folder.
        if(meta.getAsJsonArray("parents").size() == 0) meta.getAsJsonArray("parents").add(new JsonPrimitive(APPDATA_ID));
        meta.addProperty("modified", System.currentTimeMillis());
        if(content != null) Files.write(dataFile(meta.get("id").getAsString()).toPath(), content);
        writeMeta(meta);
        return meta;
    }

    /** Copies the fields the app sets from a request body into stored metadata; an error for an unknown parent. */
    private Response applyMetadata(JsonObject meta, JsonObject body) throws IOException
    {
        for(String key : new String[] {"title", "description", "mimeType"}) {
            if(body.has(key) && !body.get(key).isJsonNull()) meta.addProperty(key, body.get(key).getAsString());
        }
        if(body.has("labels") && body.getAsJsonObject("labels").has("trashed")) {
            meta.addProperty("trashed", body.getAsJsonObject("labels").get("trashed").getAsBoolean());
        }
        if(body.has("parents") && body.get("parents").isJsonArray()) {
            JsonArray parents = new JsonArray();
            for(JsonElement p : body.getAsJsonArray("parents")) {
                String pid = p.getAsJsonObject().get("id").getAsString();
                // Only the appdata alias is mapped. Drive also takes the alias root; here root is
                // looked up as a file id and so gives a 404.
                if(pid.equals("appdata")) pid = APPDATA_ID;
                if(!pid.equals(APPDATA_ID) && readMeta(pid) == null) return notFound(pid);
                parents.add(new JsonPrimitive(pid));
            }
            meta.add("parents", parents);
        }
        return null;
    }

    private synchronized Response download(String id) throws IOException
    {
        id = URLDecoder.decode(id, "UTF-8");
        JsonObject meta = readMeta(id);
        if(meta == null || !dataFile(id).exists()) return notFound(id);
        return new Response(200, meta.get("mimeType").getAsString(), Files.readAllBytes(dataFile(id).toPath()));
    }

    // ---- uploads ----

    private synchronized Response startResumable(String id, JsonObject body, String base) throws IOException
    {
        if(id != null && readMeta(id) == null) return notFound(id);
        Upload u = new Upload();
        u.fileId = id;
        u.metadata = body;
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        uploads.put(uploadId, u);
        Response r = new Response(200, null, null);
        r.headers.put("Location", base + "/upload/drive/v2/files" + (id == null ? "" : "/" + id)
                + "?uploadType=resumable&upload_id=" + uploadId);
        return r;
    }

    private Response uploadChunk(String uploadId, Map<String, String> headers, byte[] body, String base) throws IOException
    {
        Upload u;
        synchronized(this) {
            u = uploads.get(uploadId);
        }
        if(u == null) return error(404, "notFound", "Upload not found: " + uploadId);
        // Content-Range: "bytes FIRST-LAST/TOTAL", "bytes FIRST-LAST/*" or "bytes */TOTAL"
        String range = headers.get("content-range");
        long total = -1;
        if(range != null) {
            String t = range.substring(range.indexOf('/') + 1).trim();
            if(!t.equals("*")) total = Long.parseLong(t);
            if(!range.contains("*/")) {
                long first = Long.parseLong(range.substring(range.indexOf(' ') + 1, range.indexOf('-')).trim());
                if(first != u.received.size()) return error(400, "invalid", "Unexpected range start " + first);
            }
        }
        u.received.write(body);
        if(range != null && total != u.received.size()) {
            Response r = new Response(308, null, null);
            if(u.received.size() > 0) r.headers.put("Range", "bytes=0-" + (u.received.size() - 1));
            return r;
        }
        synchronized(this) {
            uploads.remove(uploadId);
        }
        return finish(u.fileId, u.metadata, u.received.toByteArray(), base);
    }

    /** Ends an upload: inserts a new file or replaces an existing one's metadata and content. */
    private Response finish(String id, JsonObject metadata, byte[] content, String base) throws IOException
    {
        if(id != null) return update(id, metadata, content, base);
        JsonObject created = create(metadata, content);
        if(created == null) return error(404, "notFound", "Parent not found");
        return json(200, created, base, null);
    }

    // ---- batch ----

    private Response batch(Map<String, String> headers, byte[] body, String base) throws IOException
    {
        String boundary = boundaryOf(headers.get("content-type"));
        String out = "batch_" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        // Parts run one after another in the order they were sent, while Drive makes no promise
        // about the order in which batched calls run.
        for(byte[] part : splitParts(body, boundary)) {
            String partHeaders = headerBlock(part);
            String contentId = headerValue(partHeaders, "content-id");
            byte[] http = partBody(part);
            // inner request: request line, headers, blank line, body
            String inner = headerBlock(http);
            String[] lines = inner.split("\r?\n");
            String[] requestLine = lines[0].split(" ");
            Map<String, String> innerHeaders = new HashMap<String, String>();
            for(int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if(c > 0) innerHeaders.put(lines[i].substring(0, c).trim().toLowerCase(Locale.US), lines[i].substring(c + 1).trim());
            }
            String target = requestLine[1];
            if(target.startsWith("http://") || target.startsWith("https://")) target = target.substring(target.indexOf('/', target.indexOf("//") + 2));
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
            Response r = handle(requestLine[0], path, query, innerHeaders, partBody(http), base);

            StringBuilder sb = new StringBuilder();
            sb.append("--").append(out).append("\r\n");
            sb.append("Content-Type: application/http\r\n");
            if(contentId != null) sb.append("Content-ID: ").append(contentId.replace("<", "<response-")).append("\r\n");
            sb.append("\r\n");
            sb.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
            for(Map.Entry<String, String> h : r.headers.entrySet()) sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            if(r.contentType != null) sb.append("Content-Type: ").append(r.contentType).append("\r\n");
            sb.append("Content-Length: ").append(r.body == null ? 0 : r.body.length).append("\r\n\r\n");
            resp.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            if(r.body != null) resp.write(r.body);
            resp.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        resp.write(("--" + out + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return new Response(200, "multipart/mixed; boundary=" + out, resp.toByteArray());
    }

    private static String reason(int status)
    {
        switch(status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 308: return "Resume Incomplete";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            default: return "Error";
        }
    }

    // ---- multipart helpers ----

    private static String boundaryOf(String contentType)
    {
        if(contentType == null) return "";
        for(String p : contentType.split(";")) {
            p = p.trim();
            if(p.toLowerCase(Locale.US).startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if(b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        return "";
    }

    /** Splits a multipart body on its boundary into parts (each: headers, blank line, body). */
    private static List<byte[]> splitParts(byte[] body, String boundary)
    {
        List<byte[]> parts = new ArrayList<byte[]>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while(pos >= 0) {
            int start = pos + delim.length;
            if(start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if(start < body.length && body[start] == '\r') start++;
            if(start < body.length && body[start] == '\n') start++;
            int next = indexOf(body, delim, start);
            if(next < 0) break;
            int end = next;
            if(end > start && body[end - 1] == '\n') end--;
            if(end > start && body[end - 1] == '\r') end--;
            byte[] part = new byte[end - start];
            System.arraycopy(body, start, part, 0, part.length);
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static int headerEnd(byte[] part)
    {
        for(int i = 0; i < part.length; i++) {
            if(part[i] == '\n' && i + 1 < part.length && part[i + 1] == '\n') return i + 2;
            if(part[i] == '\n' && i + 2 < part.length && part[i + 1] == '\r' && part[i + 2] == '\n') return i + 3;
        }
        return part.length;
    }

    private static String headerBlock(byte[] part)
    {
        return new String(part, 0, headerEnd(part), StandardCharsets.ISO_8859_1).trim();
    }

    private static byte[] partBody(byte[] part)
    {
        int start = headerEnd(part);
        byte[] b = new byte[part.length - start];
        System.arraycopy(part, start, b, 0, b.length);
        return b;
    }

    private static String headerValue(String block, String name)
    {
        for(String line : block.split("\r?\n")) {
            int c = line.indexOf(':');
            if(c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name)) return line.substring(c + 1).trim();
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for(int i = from; i <= data.length - pattern.length; i++) {
            for(int j = 0; j < pattern.length; j++) {
                if(data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- storage: FOLDER/ID.json holds metadata, FOLDER/ID.bin the content ----

    private File metaFile(String id)
    {
        return new File(folder, id + ".json");
    }

    private File dataFile(String id)
    {
        return new File(folder, id + ".bin");
    }

    private JsonObject readMeta(String id) throws IOException
    {
        if(id.isEmpty() || id.contains("/") || id.contains("\\") || id.startsWith(".")) return null;
        File f = metaFile(id);
        if(!f.exists()) return null;
        return parseObject(Files.readAllBytes(f.toPath()));
    }

    private void writeMeta(JsonObject meta) throws IOException
    {
        Files.write(metaFile(meta.get("id").getAsString()).toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
    }

    private List<JsonObject> allFiles() throws IOException
    {
        List<JsonObject> files = new ArrayList<JsonObject>();
        File[] list = folder.listFiles();
        if(list == null) return files;
        java.util.Arrays.sort(list);
        for(File f : list) {
            if(f.getName().endsWith(".json")) files.add(parseObject(Files.readAllBytes(f.toPath())));
        }
        return files;
    }

    // ---- JSON ----

    /** The v2 file resource for stored metadata, with the fields the app reads. */
    private JsonObject describe(JsonObject meta, String base)
    {
        String id = meta.get("id").getAsString();
        // The resource carries no kind, labels, fileSize or md5Checksum, all of which Drive's file
        // resource includes.
        JsonObject f = new JsonObject();
        f.addProperty("id", id);
        f.addProperty("title", meta.get("title").getAsString());
        if(meta.has("description")) f.addProperty("description", meta.get("description").getAsString());
        f.addProperty("mimeType", meta.get("mimeType").getAsString());
        f.addProperty("modifiedDate", rfc3339(meta.get("modified").getAsLong()));
        JsonArray parents = new JsonArray();
        for(JsonElement p : meta.getAsJsonArray("parents")) {
            JsonObject ref = new JsonObject();
            ref.addProperty("id", p.getAsString());
            parents.add(ref);
        }
        f.add("parents", parents);
        if(!FOLDER_MIME.equals(meta.get("mimeType").getAsString()) && dataFile(id).exists()) {
            f.addProperty("downloadUrl", base + "/download/" + id);
        }
        return f;
    }

    private Response json(int status, JsonObject meta, String base, String fields)
    {
        JsonObject f = describe(meta, base);
        // Only a flat, comma-separated list of top-level names is honoured. Drive's nested
        // selectors such as parents(id) are not parsed here, so such a name matches nothing and is
        // left out of the answer.
        if(fields != null && !fields.trim().isEmpty()) {
            JsonObject partial = new JsonObject();
            for(String name : fields.split(",")) {
                name = name.trim();
                if(f.has(name)) partial.add(name, f.get(name));
            }
            f = partial;
        }
        return new Response(status, "application/json; charset=UTF-8", f.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String rfc3339(long millis)
    {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(millis));
    }

    private static JsonObject parseObject(byte[] body)
    {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if(text.isEmpty()) return new JsonObject();
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static Response notFound(String id)
    {
        return error(404, "notFound", "File not found: " + id);
    }

    private static Response error(int code, String reason, String message)
    {
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject err = new JsonObject();
        err.add("errors", errors);
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject root = new JsonObject();
        root.add("error", err);
        return new Response(code, "application/json; charset=UTF-8", root.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String raw) throws IOException
    {
        Map<String, String> q = new HashMap<String, String>();
        if(raw == null) return q;
        for(String pair : raw.split("&")) {
            if(pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            q.put(k, v);
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
