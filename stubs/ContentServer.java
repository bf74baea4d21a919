/*
 * STAND-IN for the content server, which can't be had here. It is not the real server: a small
 * HTTP server that computes every answer from the request and its catalogue
 * (stubs/data/catalogue.properties): the API on /api/android_p?cmd=..., page images it draws,
 * emoji and gaiji images, 90 px UGC covers (/i/item90/[b_]ID.png), the TOC and work web pages,
 * and a billing stand-in that always answers unpaid.
 *
 *   java stubs/ContentServer.java <port> <data dir>
 *
 * Tests start it in-process with ContentServer.start(port, dataDir).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

public class ContentServer {
    private final Properties data = new Properties();
    private final HttpServer server;
    /** The install referrers reported so far, decoded. */
    public final List<String> referrers = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        ContentServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Content server stand-in on 127.0.0.1:" + s.getPort());
    }

    public static ContentServer start(int port, File dataDir) throws IOException {
        return new ContentServer(port, dataDir);
    }

    private ContentServer(int port, File dataDir) throws IOException {
        try (Reader r = new InputStreamReader(
                Files.newInputStream(new File(dataDir, "catalogue.properties").toPath()), StandardCharsets.UTF_8)) {
            data.load(r);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.equals("/api/android_p") && q.get("cmd").equals("image")) {
                send(ex, 200, "image/png", image(num(q.get("w")), num(q.get("p")), 360, 540, "png"));
            } else if (path.equals("/api/android_p")) {
                send(ex, 200, "application/json; charset=UTF-8", json(api(q, host)).getBytes(StandardCharsets.US_ASCII));
            } else if (path.startsWith("/pc/emoji/") && path.endsWith(".gif")
                    && codes("emoji").contains(path.substring(10, path.length() - 4).replace('/', ':').toLowerCase())) {
                send(ex, 200, "image/gif", image(path.hashCode(), 0, 20, 20, "gif"));
            } else if (path.startsWith("/i/magazine/gaiji/") && path.endsWith("_16.png")
                    && codes("gaiji").contains(path.substring(18, path.length() - 7))) {
                send(ex, 200, "image/png", image(path.hashCode(), 0, 16, 16, "png"));
            } else if (path.matches("/i/item90/(b_)?\\d+\\.png")
                    && data.getProperty("ugc." + num(path.replaceAll("\\D+", " ").trim().split(" ")[1]) + ".subject") != null) {
                send(ex, 200, "image/png", image(num(path.replaceAll("\\D+", " ").trim().split(" ")[1]), 0, 90, 130, "png"));
            } else if (path.equals("/_app_comic_book_toc") && data.getProperty("app.key").equals(q.get("key"))) {
                sendHtml(ex, tocPage(q.containsKey("new")));
            } else if (path.equals("/_app_comic_book_w") && workPage(num(q.get("w"))) != null) {
                sendHtml(ex, workPage(num(q.get("w"))));
            } else if (path.equals("/_api_payment_iab_complete")) {
                Map<String, Object> unpaid = new LinkedHashMap<>();
                unpaid.put("is_ok", 0);
                unpaid.put("is_paid", 0);
                unpaid.put("error_msg", "購入は完了していません。");
                send(ex, 200, "application/json; charset=UTF-8", json(unpaid).getBytes(StandardCharsets.US_ASCII));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- API ----

    private Map<String, Object> api(Map<String, String> q, String host) {
        Map<String, Object> r = new LinkedHashMap<>();
        int w = num(q.get("w"));
        int ws = num(q.get("ws"));
        switch (q.get("cmd")) {
            case "ping":
                boolean expired = LocalDate.now().isAfter(LocalDate.parse(data.getProperty("app.expire_date")));
                r.put("is_ok", expired ? 0 : 1);
                r.put("has_expired", expired ? 1 : 0);
                r.put("expire_msg", expired ? data.getProperty("app.expire_msg") : "");
                r.put("expire_url", expired ? data.getProperty("app.expire_url") : "");
                boolean newer = num(data.getProperty("app.version")) > num(q.get("v"));
                r.put("update_msg", newer ? data.getProperty("app.update_msg") : "");
                r.put("update_url", newer ? data.getProperty("app.update_url") : "");
                break;
            case "get_pro_workset_info":
                r.putAll(worksetInfo(ws, host));
                break;
            case "get_ugc_work_info":
                r.putAll(ugcInfo(w, host));
                r.put("chaplist", new ArrayList<>());
                r.put("relwork", new ArrayList<>());
                break;
            case "get_pro_comic_page_list": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (int id : ids("workset." + ws + ".works")) {
                    for (int p = 1; p <= num(data.getProperty("work." + id + ".pages")); p++) {
                        list.add(page(id, p, imageUrl(host, id, p), num(data.getProperty("work." + id + ".page_type." + p))));
                    }
                }
                r.put("list", list);
                break;
            }
            case "get_pro_essaynovel_page_list": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (int id : ids("workset." + ws + ".works")) {
                    for (int p = 0; p <= num(data.getProperty("work." + id + ".pages")); p++) {
                        Map<String, Object> e = page(id, p, null, num(data.getProperty("work." + id + ".page_type." + p)));
                        e.put("page_no", p);
                        list.add(e);
                    }
                }
                r.put("list", list);
                break;
            }
            case "get_pro_essaynovel_page_info": {
                int pageNo = num(q.get("page_idx")) + 1;
                List<Map<String, Object>> blocks = new ArrayList<>();
                if (pageNo == 0) {
                    blocks.add(block(data.getProperty("work." + w + ".subject"), "", ""));
                }
                for (int b = 1; pageNo > 0 && data.getProperty(key(w, pageNo, b, "content")) != null; b++) {
                    blocks.add(block(data.getProperty(key(w, pageNo, b, "content")),
                            url(host, data.getProperty(key(w, pageNo, b, "original_image_url"), "")),
                            data.getProperty(key(w, pageNo, b, "caption"), "")));
                }
                r.put("page_viewable_type", num(data.getProperty("work." + w + ".page_type." + pageNo)));
                r.put("page_no", pageNo);
                r.put("show_order", worksetOf(w) == 0 ? 0 : ids("workset." + worksetOf(w) + ".works").indexOf(w));
                r.put("list", blocks);
                break;
            }
            case "get_ugc_comic_page_list": {
                int mode = data.getProperty("ugc." + w + ".can_change_viewer", "0").equals("1")
                        ? num(q.get("req_view")) : num(data.getProperty("ugc." + w + ".viewer_mode"));
                mode = (mode == 2) ? 2 : 1;
                List<Map<String, Object>> list = new ArrayList<>();
                int pages = num(data.getProperty("ugc." + w + (mode == 2 ? ".sp_pages" : ".fp_pages")));
                for (int p = 1; p <= pages; p++) {
                    list.add(page(w, p, imageUrl(host, w, mode * 100 + p), 0));
                }
                r.put("viewer_mode", mode);
                r.put("can_change_viewer", num(data.getProperty("ugc." + w + ".can_change_viewer")));
                r.put("list", list);
                break;
            }
            case "get_ugc_essaynovel_page_list":
                r.put("subject", data.getProperty("ugc." + w + ".subject", ""));
                r.put("page_num_all", num(data.getProperty("ugc." + w + ".pages")));
                r.put("viewable_page_no", num(data.getProperty("ugc." + w + ".pages")));
                r.put("page_viewable_type", 0);
                break;
            case "get_ugc_essaynovel_page_info": {
                String p = "ugc." + w + ".page." + (num(q.get("page_idx")) + 1) + ".";
                if (data.getProperty(p + "content") != null) {
                    r.put("subject", data.getProperty(p + "subject", ""));
                    r.put("content", data.getProperty(p + "content"));
                    r.put("image_url1", url(host, data.getProperty(p + "image", "")));
                    r.put("image_url2", "");
                    r.put("image_url3", "");
                    r.put("page_viewable_type", 0);
                    r.put("novel_page_id", w * 100 + num(q.get("page_idx")) + 1);
                }
                break;
            }
            case "get_ugc_workset_page_list": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (int id : ids("ugcset." + ws + ".works")) {
                    for (int p = 1; p <= num(data.getProperty("ugc." + id + ".sp_pages")); p++) {
                        list.add(page(id, p, imageUrl(host, id, 200 + p), 0));
                    }
                }
                r.put("list", list);
                break;
            }
            case "get_ugc_workset_info": {
                List<Map<String, Object>> chaps = new ArrayList<>();
                for (int id : ids("ugcset." + ws + ".works")) {
                    chaps.add(ugcInfo(id, host));
                }
                r.put("err_msg", data.getProperty("ugcset." + ws + ".subject") == null ? "not found" : "");
                r.put("workset_id", ws);
                r.put("subject", data.getProperty("ugcset." + ws + ".subject", ""));
                r.put("chaplist", chaps);
                r.put("relwork", new ArrayList<>());
                break;
            }
            case "get_ugc_creator_work_list": {
                List<Integer> works = ids("creator." + num(q.get("u")) + ".works");
                int from = Math.min(num(q.get("start_idx")), works.size());
                List<Map<String, Object>> list = new ArrayList<>();
                for (int id : works.subList(from, Math.min(works.size(), from + num(q.get("len"))))) {
                    list.add(ugcInfo(id, host));
                }
                r.put("list", list);
                break;
            }
            case "get_work_list_from_id_list": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (int id : idList(q.get("wsids"))) {
                    list.add(worksetInfo(id, host));
                }
                for (int id : idList(q.get("wids"))) {
                    list.add(ugcInfo(id, host));
                }
                list.removeIf(m -> ((String) m.getOrDefault("subject", "")).isEmpty());
                r.put("list", list);
                break;
            }
            case "get_push_info_to_app_comicbook": {
                List<Map<String, Object>> works = new ArrayList<>();
                for (String k : data.stringPropertyNames()) {
                    if (k.matches("work\\.\\d+\\.subject") && num(k.split("\\.")[1]) > num(q.get("max_read_work"))) {
                        Map<String, Object> e = new LinkedHashMap<>();
                        e.put("work_id", num(k.split("\\.")[1]));
                        e.put("workset_id", worksetOf(num(k.split("\\.")[1])));
                        e.put("subject", data.getProperty(k));
                        works.add(e);
                    }
                }
                List<Map<String, Object>> infos = new ArrayList<>();
                for (int id = 1; data.getProperty("info." + id + ".subject") != null; id++) {
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("id", id);
                    for (String f : new String[] {"notice_date", "subject", "content", "url"}) {
                        e.put(f, f.equals("notice_date") ? (Object) num(data.getProperty("info." + id + "." + f))
                                : data.getProperty("info." + id + "." + f, ""));
                    }
                    infos.add(e);
                }
                r.put("list", works);
                r.put("infolist", infos);
                break;
            }
            case "notice_install_referrer":
                referrers.add(q.get("r"));
                System.out.println("install referrer: " + q.get("r"));
                r.put("is_ok", 1);
                break;
            default:
                r.put("error_msg", "unknown cmd");
        }
        return r;
    }

    private Map<String, Object> worksetInfo(int ws, String host) {
        Map<String, Object> r = new LinkedHashMap<>();
        String p = "workset." + ws + ".";
        String subject = data.getProperty(p + "subject");
        r.put("error_msg", subject == null ? "作品が見つかりません。" : data.getProperty(p + "error_msg", ""));
        r.put("is_prowork", 1);
        r.put("workset_id", ws);
        r.put("subject", subject == null ? "" : subject);
        r.put("work_type_name", data.getProperty(p + "type", ""));
        r.put("work_genre_name", data.getProperty(p + "genre", ""));
        r.put("page_viewable_type", 0);
        r.put("viewable_page_no", num(data.getProperty(p + "viewable_page_no")));
        r.put("complete_flg", 0);
        r.put("thumb_url", imageUrl(host, ws, 0));
        r.put("thumb_url_large", imageUrl(host, ws, 0));
        r.put("description", "");
        r.put("genre_name", data.getProperty(p + "genre", ""));
        r.put("creaname", data.getProperty(p + "creaname", ""));
        int pages = 0;
        List<Map<String, Object>> works = new ArrayList<>();
        for (int id : ids(p + "works")) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("work_id", id);
            e.put("subject", data.getProperty("work." + id + ".subject"));
            e.put("non_viewable_type", 0);
            works.add(e);
            pages += num(data.getProperty("work." + id + ".pages"));
        }
        r.put("page_num", String.valueOf(pages));
        r.put("last_next_comment", data.getProperty(p + "last_next_comment", ""));
        r.put("worklist", works);
        r.put("relwork", new ArrayList<>());
        r.put("infolist", new ArrayList<>());
        return r;
    }

    private Map<String, Object> ugcInfo(int w, String host) {
        Map<String, Object> r = new LinkedHashMap<>();
        String p = "ugc." + w + ".";
        String subject = data.getProperty(p + "subject");
        r.put("err_msg", subject == null ? "作品が見つかりません。" : data.getProperty(p + "err_msg", ""));
        r.put("is_prowork", 0);
        r.put("work_id", w);
        r.put("subject", subject == null ? "" : subject);
        r.put("work_type_name", data.getProperty(p + "type", ""));
        r.put("work_genre_name", "");
        r.put("page_viewable_type", 0);
        r.put("viewable_page_no", 0);
        r.put("complete_flg", 1);
        r.put("is_user_image", 1);
        r.put("thumb_url", imageUrl(host, w, 0));
        r.put("thumb_url_large", imageUrl(host, w, 0));
        r.put("is_self_work", 0);
        r.put("description", "");
        r.put("genre_name", "");
        r.put("creaname", "");
        r.put("page_num", data.getProperty(p + "pages", data.getProperty(p + "sp_pages", "0")));
        return r;
    }

    private int worksetOf(int work) {
        for (String k : data.stringPropertyNames()) {
            if (k.matches("workset\\.\\d+\\.works") && ids(k).contains(work)) {
                return num(k.split("\\.")[1]);
            }
        }
        return 0;
    }

    private static Map<String, Object> page(int workId, int pageNo, String imageUrl, int type) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("work_id", workId);
        if (imageUrl != null) {
            e.put("image_url", imageUrl);
        }
        e.put("page_viewable_type", type);
        return e;
    }

    private static Map<String, Object> block(String content, String imageUrl, String caption) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("content", content);
        e.put("original_image_url", imageUrl);
        e.put("caption", caption);
        return e;
    }

    private static String key(int w, int page, int block, String field) {
        return "work." + w + ".page." + page + ".block." + block + "." + field;
    }

    /** "image:W:P" in the catalogue names a drawn image; "" stays "". */
    private static String url(String host, String ref) {
        if (!ref.startsWith("image:")) {
            return ref;
        }
        String[] a = ref.split(":");
        return imageUrl(host, num(a[1]), num(a[2]));
    }

    private static String imageUrl(String host, int id, int page) {
        return host + "/api/android_p?cmd=image&w=" + id + "&p=" + page;
    }

    // ---- web pages ----

    private String tocPage(boolean firstBoot) {
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>目次</title></head><body>");
        if (firstBoot) {
            b.append("<p>ようこそ</p>");
        }
        for (String k : sorted("workset\\.\\d+\\.subject")) {
            int ws = num(k.split("\\.")[1]);
            b.append("<h2>").append(data.getProperty(k)).append("</h2>");
            b.append(link("prowork_toc?ws=" + ws, "目次"));
            for (int w : ids("workset." + ws + ".works")) {
                b.append(link("pageview?pro=1&ws=" + ws + "&w=" + w + "&page=0&continue=0", data.getProperty("work." + w + ".subject")));
                b.append(link("pageview?pro=1&ws=" + ws + "&w=" + w + "&page=0&continue=1", "続きから"));
            }
        }
        for (String k : sorted("ugc\\.\\d+\\.subject")) {
            int w = num(k.split("\\.")[1]);
            b.append(link("pageview?pro=0&ws=0&w=" + w + "&page=0&continue=0", data.getProperty(k)));
        }
        return b.append("</body></html>").toString();
    }

    private String workPage(int w) {
        int ws = worksetOf(w);
        String subject = data.getProperty(ws != 0 ? "work." + w + ".subject" : "ugc." + w + ".subject");
        if (subject == null) {
            return null;
        }
        return "<html><head><meta charset=\"UTF-8\"><title>" + subject + "</title></head><body><h1>" + subject + "</h1>"
                + link("pageview?pro=" + (ws != 0 ? 1 : 0) + "&ws=" + ws + "&w=" + w + "&page=0&continue=0", "読む")
                + "</body></html>";
    }

    private static String link(String command, String label) {
        return "<p><a href=\"javascript:estar.command('" + command.replace("&", "&amp;") + "','','')\">" + label + "</a></p>";
    }

    private List<String> sorted(String keyPattern) {
        List<String> keys = new ArrayList<>();
        for (String k : data.stringPropertyNames()) {
            if (k.matches(keyPattern)) {
                keys.add(k);
            }
        }
        keys.sort((a, b) -> num(a.split("\\.")[1]) - num(b.split("\\.")[1]));
        return keys;
    }

    // ---- images ----

    /** A plain image: a colour from the id, and one white square per page number. */
    private static byte[] image(int id, int page, int width, int height, String format) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id * 0.137f) % 1f, 0.6f, 0.8f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        for (int i = 0; i < page % 100; i++) {
            g.fillRect(10 + (i % 8) * 40, 10 + (i / 8) * 40, 30, 30);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    // ---- helpers ----

    private List<String> codes(String name) {
        List<String> ret = new ArrayList<>();
        for (String c : data.getProperty(name, "").split(",")) {
            ret.add(c.trim());
        }
        return ret;
    }

    private List<Integer> ids(String key) {
        return idList(data.getProperty(key, ""));
    }

    private static List<Integer> idList(String s) {
        List<Integer> ret = new ArrayList<>();
        for (String id : (s == null ? "" : s).split(",")) {
            if (!id.trim().isEmpty()) {
                ret.add(num(id));
            }
        }
        return ret;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The query; r and _CODE are Shift_JIS encoded, everything else is ASCII. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String kv : (raw == null ? "" : raw).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), java.nio.charset.Charset.forName("Shift_JIS")));
            }
        }
        q.putIfAbsent("cmd", "");
        return q;
    }

    /** JSON with every non-ASCII character escaped, so the body is plain ASCII. */
    @SuppressWarnings("unchecked")
    private static String json(Object v) {
        if (v instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                b.append(b.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object o : (List<Object>) v) {
                b.append(b.length() > 1 ? "," : "").append(json(o));
            }
            return b.append(']').toString();
        }
        if (v instanceof Integer) {
            return v.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static void sendHtml(HttpExchange ex, String html) throws IOException {
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
