/*
 * Stand-in for the app's own HTTP backend (the hosts YMKInitDomainHandler and YMKNetworkAPI name):
 * a small server on this machine (the JDK's com.sun.net.httpserver) that serves the paths the
 * app's jobs call, in the shapes the app's response classes read. Every answer is computed from
 * the request and from the catalogue folder given at start: SKUs (with their items' barcodes), looks,
 * banners, film categories and films, skin-care brands and products, web pages (promotion and ibon),
 * exclusive ids' links and named download items. Lists are filtered by the request's type, guids, ids, names, barcodes,
 * locked flag or category; statuses and timestamps come from the catalogue; content zips are built
 * from the catalogue's folders when asked for, with their MD5s and URLs computed here; images are
 * small solid placeholders drawn in the entry's colour. Licence and account checks always refuse;
 * the AI services answer with no result.
 *
 * Run: java BackendServer.java <port> <catalogue folder> [log file]   (the build starts it)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class BackendServer {

    private final File catalogue;
    private final String self;
    private final PrintStream log;

    private BackendServer(File catalogue, String self, PrintStream log) {
        this.catalogue = catalogue;
        this.self = self;
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File catalogue = new File(args[1]);
        PrintStream log = System.out;
        if (args.length > 2) {
            File file = new File(args[2]);
            file.getAbsoluteFile().getParentFile().mkdirs();
            log = new PrintStream(new java.io.FileOutputStream(file, true), true, "UTF-8");
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        BackendServer backend = new BackendServer(catalogue, "http://" + loopback.getHostAddress() + ":" + port, log);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log.println("backend on " + backend.self + " with catalogue " + catalogue.getAbsolutePath());
    }

    // ---- requests ----

    /** One request: its path and its parameters (query string and form or multipart body). */
    private static final class Request {
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        Request(String path) {
            this.path = path;
        }

        String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        List<String> list(String name) {
            List<String> out = new ArrayList<>();
            for (String s : get(name).split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
            return out;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = read(exchange);
            Object answer = answer(request);
            log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                    + (answer == null ? 404 : answer instanceof byte[] ? ((byte[]) answer).length + " bytes" : "json"));
            if (answer == null) {
                send(exchange, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                byte[] bytes = (byte[]) answer;
                send(exchange, 200, request.path.endsWith(".zip") ? "application/zip" : request.path.endsWith(".html") ? "text/html; charset=UTF-8" : "image/png", bytes);
            } else {
                send(exchange, 200, "application/json; charset=UTF-8", json(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace(log);
            send(exchange, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestURI().getPath());
        parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        } else if (body.length > 0) {
            parseQuery(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) {
                continue;
            }
            // a name given more than once (adUnitIDs=a&adUnitIDs=b) keeps every value, comma-joined
            into.merge(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)), (a, b) -> a + "," + b);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Text parts become parameters, file parts are kept by name. */
    private static void parseMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = between(head, "name=\"", "\"");
            if (name == null) {
                continue;
            }
            if (head.contains("filename=")) {
                request.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                request.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String between(String s, String start, String end) {
        int a = s.indexOf(start);
        if (a < 0) {
            return null;
        }
        int b = s.indexOf(end, a + start.length());
        return b < 0 ? null : s.substring(a + start.length(), b);
    }

    // ---- the catalogue ----

    /** One catalogue entry: a folder with an entry.properties file and, perhaps, content to zip. */
    private static final class Entry {
        final String id;
        final File folder;
        final Properties props = new Properties();

        Entry(File folder) throws IOException {
            this.id = folder.getName();
            this.folder = folder;
            try (Reader in = Files.newBufferedReader(new File(folder, "entry.properties").toPath(), StandardCharsets.UTF_8)) {
                props.load(in);
            }
        }

        String get(String key) {
            return props.getProperty(key, "");
        }

        long number(String key) {
            String v = get(key);
            return v.isEmpty() ? 0 : Long.parseLong(v.trim());
        }
    }

    /** The entries of one catalogue section (a folder of entry folders), in name order. */
    private List<Entry> entries(String section) throws IOException {
        List<Entry> out = new ArrayList<>();
        File[] folders = new File(catalogue, section).listFiles(f -> new File(f, "entry.properties").isFile());
        if (folders != null) {
            Arrays.sort(folders);
            for (File f : folders) {
                out.add(new Entry(f));
            }
        }
        return out;
    }

    private List<Entry> entries(String section, Predicate<Entry> filter) throws IOException {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries(section)) {
            if (filter.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    private Entry entry(String section, String id) throws IOException {
        for (Entry e : entries(section)) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    private static long latest(Collection<Entry> entries) {
        long max = 0;
        for (Entry e : entries) {
            max = Math.max(max, e.number("lastModified"));
        }
        return max;
    }

    // ---- zips and images, built when asked for ----

    /** A zip of an entry's sub folder (content, image, ...), built from the files there now, its own folders kept as paths. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            zip(folder, "", out);
        }
        return bytes.toByteArray();
    }

    private static void zip(File folder, String path, ZipOutputStream out) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                zip(f, path + f.getName() + "/", out);
                continue;
            }
            ZipEntry ze = new ZipEntry(path + f.getName());
            ze.setTime(0);
            out.putNextEntry(ze);
            out.write(Files.readAllBytes(f.toPath()));
            out.closeEntry();
        }
    }

    /** A zip holding one placeholder image named after the entry. */
    private static byte[] imageZip(Entry e) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            ZipEntry ze = new ZipEntry(e.id + ".png");
            ze.setTime(0);
            out.putNextEntry(ze);
            out.write(png(e.get("color")));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A small solid image in the colour given as #RRGGBB (grey when none). */
    private static byte[] png(String color) throws IOException {
        int rgb = color.startsWith("#") ? Integer.parseInt(color.substring(1, 7), 16) : 0x999999;
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private String fileUrl(String section, Entry e, String part) {
        return self + "/files/" + section + "/" + e.id + "/" + part;
    }

    /** The bytes of a served file: /files/{section}/{id}/{content.zip | image.zip | index.html | any name.png or .jpg}. */
    private byte[] file(String path) throws IOException {
        String[] p = path.split("/");
        if (p.length != 5) {
            return null;
        }
        Entry e = entry(p[2], p[3]);
        if (e == null) {
            return null;
        }
        switch (p[4]) {
            case "content.zip":
                return new File(e.folder, "content").isDirectory() ? zip(new File(e.folder, "content")) : null;
            case "image.zip":
                return imageZip(e);
            case "index.html":
                // a page's own file (the app downloads a page as its index.html)
                return new File(e.folder, "content/index.html").isFile() ? Files.readAllBytes(new File(e.folder, "content/index.html").toPath()) : null;
            default:
                // an entry's picture, under whatever name it is linked by
                return p[4].endsWith(".png") || p[4].endsWith(".jpg") ? png(e.get("color")) : null;
        }
    }

    // ---- answers ----

    /** A JSON object of the given names and values, in that order. */
    private static Map<String, Object> object(Object... namesAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            m.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> ok() {
        return status("OK");
    }

    private static Map<String, Object> status(String status) {
        return object("status", status);
    }

    private Object answer(Request r) throws Exception {
        if (r.path.startsWith("/files/")) {
            return file(r.path);
        }
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        switch (name) {
            case "init":
                return init();
            case "getStatus":
                return cacheStatus();
            // SKUs
            case "getSkuTreeByType":
                return skuTree(r.get("type"));
            case "getSkuByGuids":
            case "getSkuByGuidsV2":
                return skusByGuids(r.list("guids"));
            // looks
            case "getTree":
                return lookTree(r.get("categoryId"));
            case "getMakeupItemByGuids":
                return looks(e -> r.list("guids").contains(e.id));
            case "getMakeupItemByIds":
                return looks(e -> r.list("ids").contains(e.get("itemId")));
            case "getMakeupItemList":
                return looks(e -> r.get("categoryId").equals(e.get("category")));
            case "getShopTheLook":
                // The catalogue holds shop looks and no makeup collections; locked and open looks are asked for apart.
                return "MakeupCollection".equals(r.get("name")) ? withValue(ok(), "itemList", new ArrayList<>()) : shopTheLook("true".equals(r.get("locked")));
            // collage templates of the after-capture collage
            case "getTemplates":
                return "collage".equals(r.get("type")) ? collages(c -> c.get("skuCode").equals(r.get("skuCode")) && c.get("brandId").equals(r.get("brandId"))
                        && c.get("eventId").equals(r.get("eventId")) && c.get("pageId").equals(r.get("pageId"))) : null;
            case "getTemplateByGuid":
                // the collage templates asked for by guid (the ibon page's collages)
                return collages(c -> r.list("guids").contains(c.id));
            // look categories and beauty-tip films
            case "getFilmCategoryList":
                return categories(Integer.parseInt(r.get("page").isEmpty() ? "1" : r.get("page")),
                        Integer.parseInt(r.get("pageSize").isEmpty() ? "20" : r.get("pageSize")));
            case "getFilmList":
                return films(r.get("categoryId"), Integer.parseInt(r.get("startIndex").isEmpty() ? "1" : r.get("startIndex")),
                        Integer.parseInt(r.get("count").isEmpty() ? "20" : r.get("count")));
            // launcher
            case "getBanners":
                return banners(r.list("adUnitIDs"));
            case "getLauncherFeed":
                return feed();
            case "getRacingMode":
                return racingMode(r.list("adUnitIDs"));
            // skin care
            case "getSkincareStatus":
                return withValue(ok(), "lastModified", latest(entries("skincare")));
            case "getSkincareDataList":
                return skincareBrands();
            case "getSkincareBrand":
                return skincareBrandInfo(r.list("ids"));
            case "getSkincareProduct":
                return skincareProducts(r.list("ids"));
            // licence and account checks: always refused
            case "brandActivation":
                return status("NOTFOUND");
            case "switchBrandId":
                return withValue(ok(), "available", false);
            case "getSubscriptionIds":
                return withValue(ok(), "result", new ArrayList<>());
            case "getBrandSettings":
                return status("NOTFOUND");
            // AI services: an upload that carries its photo is answered with no result
            case "uploadForAI":
                return upload(r, "url", "");
            case "uploadForAIBA":
                return withValue(upload(r, "basePath", ""), "recommendations", new ArrayList<>());
            case "look-transfer":
                return upload(r, "look_guid", "");
            case "getAIRecommendProducts":
                return withValue(ok(), "products", new ArrayList<>());
            // launcher and start-up settings
            case "getTutorialPost":
                // the buttons' tutorial posts: the catalogue has none
                return withValue(ok(), "resultList", new ArrayList<>());
            case "getSkuBrandOrder":
                return brandOrder();
            case "getGenericStoreItemList":
                // SKU sets: the catalogue has none
                return withValue(ok(), "items", new ArrayList<>());
            case "getBuildInColor":
                return withValue(ok(), "colorCode", "");
            case "getEventInfo":
                return lookEvents();
            case "f5":
                return ok();
            case "getDownloadItems":
                return downloadItems(r.list("names"));
            case "getLuxuryCustomers":
                // the luxury brands' customers: the catalogue's brand is none
                return withValue(ok(), "customerIds", new ArrayList<>());
            case "getCustomerInfoByApp":
                // the brands' customer logos: the catalogue has no customers
                return withValue(ok(), "customerList", new ArrayList<>());
            case "updatePushSwitch":
                return "True".equals(r.get("on")) || "False".equals(r.get("on")) ? withValue(ok(), "on", r.get("on")) : status("ERROR");
            // pages: promotion packages and the ibon print page
            case "getPromotionPages":
                return promotionPages(r.list("ids"));
            case "getIbonSetting":
                return ibonSetting();
            // barcodes and exclusive items
            case "getSkuFromBarcodeByChannel":
                return barcodes(r.list("barcodes"));
            case "getExclusiveModeItems":
                return exclusiveItems(r.get("exclusiveId"));
            // a shared look's upload: kept by no one, answered as stored
            case "updateLook":
                return r.files.isEmpty() || r.get("guid").isEmpty() ? status("ERROR") : withValue(ok(), "guid", r.get("guid"));
            default:
                return null;
        }
    }

    /** The brands in the order of their SKUs. */
    private Object brandOrder() throws IOException {
        List<Object> vendors = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Entry e : entries("skus")) {
            if (!seen.contains(e.get("vendor"))) {
                seen.add(e.get("vendor"));
                vendors.add(object("brand", e.get("vendor"), "luxury", false));
            }
        }
        return withValue(ok(), "vendors", vendors);
    }

    /** Each look's version and the address of its how-to (none when the entry names none). */
    private Object lookEvents() throws IOException {
        List<Object> results = new ArrayList<>();
        for (Entry e : entries("looks", BackendServer::isLook)) {
            results.add(object("guid", e.id, "version", e.number("lastModified"), "url", address(e.get("tutorialURL"))));
        }
        return withValue(ok(), "results", results);
    }

    /** The download items asked for by name: each entry of downloads/ is its content zip. */
    private Object downloadItems(List<String> names) throws IOException {
        List<Object> items = new ArrayList<>();
        for (Entry e : entries("downloads", d -> names.contains(d.id))) {
            items.add(object("name", e.id, "url", fileUrl("downloads", e, "content.zip"), "lastModified", e.number("lastModified")));
        }
        return withValue(ok(), "items", items);
    }

    /** The promotion pages asked for: each page is its index.html. */
    private Object promotionPages(List<String> ids) throws IOException {
        List<Object> results = new ArrayList<>();
        for (Entry e : entries("pages", p -> "promotion".equals(p.get("kind")) && ids.contains(p.id))) {
            results.add(object("id", e.id, "path", fileUrl("pages", e, "index.html"), "lastModified", e.number("lastModified")));
        }
        return withValue(ok(), "results", results);
    }

    /** The ibon print page (its index.html) and the collages it offers (none when the catalogue has no ibon page). */
    private Object ibonSetting() throws IOException {
        for (Entry e : entries("pages", p -> "ibon".equals(p.get("kind")))) {
            List<Object> collages = new ArrayList<>(Arrays.asList(e.get("collages").split(",")));
            collages.removeIf(c -> c.toString().trim().isEmpty());
            return withValue(ok(), "result", object("collages", collages, "htmlPackURL", fileUrl("pages", e, "index.html")));
        }
        return status("NOTFOUND");
    }

    /** The SKU items whose barcode (an item's {@code <item>.barcode}) was asked for; an unknown barcode is not listed. */
    private Object barcodes(List<String> codes) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Entry e : entries("skus")) {
            for (String item : e.get("items").split(";")) {
                String guid = item.split(":")[0].trim();
                String code = e.get(guid + ".barcode");
                if (!code.isEmpty() && codes.contains(code)) {
                    list.add(object("barcode", code, "skuGUID", e.id, "skuItemGUID", guid, "type", e.get("type")));
                }
            }
        }
        return withValue(ok(), "barcodes", list);
    }

    /**
     * An exclusive id's links (its entry under exclusive/: the link the app opens once the items are in, and the
     * link back out) and its SKUs (the entries' {@code exclusiveId}); an id the catalogue lacks has neither.
     */
    private Object exclusiveItems(String exclusiveId) throws IOException {
        List<Object> items = new ArrayList<>();
        for (Entry e : entries("skus", e -> !exclusiveId.isEmpty() && exclusiveId.equals(e.get("exclusiveId")))) {
            items.add(object("type", "sku", "guid", e.id, "waterMarkURL", ""));
        }
        Entry links = exclusiveId.isEmpty() ? null : entry("exclusive", exclusiveId);
        return withValue(ok(), "result", object("actionURL", links == null ? "" : address(links.get("actionURL")),
                "backURL", links == null ? "" : address(links.get("backURL")), "itemList", items));
    }

    /** An upload without its file part is a bad request; one with it gets the empty answer. */
    private static Map<String, Object> upload(Request r, String key, Object empty) {
        if (r.files.isEmpty()) {
            return status("ERROR");
        }
        return withValue(ok(), key, empty);
    }

    private static Map<String, Object> withValue(Map<String, Object> m, String key, Object value) {
        m.put(key, value);
        return m;
    }

    /** Every domain is this server. */
    private Object init() throws IOException {
        Map<String, Object> m = ok();
        for (String key : new String[]{"productiondomain", "testbeddomain", "perfectcorpdomain", "perfectcorptestbeddomain",
                "adDomain", "adTestbedDomain", "feedbackdomain", "feedbacktestbeddomain", "heServerDomain", "amazonCDNDomain"}) {
            m.put(key, self);
        }
        m.put("timestamp", latestOfAll());
        // The web store's pages live under this server's /store path.
        m.put("info", object("storeUrl", self + "/store/iap", "collectionStoreUrl", self + "/store/collection",
                "deeplinkStoreUrl", self + "/store/deeplink"));
        // The newest release of the app (the catalogue's releases, in name order) is its app version, and gives
        // the brand mode's migration date and unlock time (yyyy/MM/dd HH:mm:ss, UTC).
        for (Entry release : entries("releases")) {
            m.put("appVersion", release.get("version"));
            m.put("migrationDate", release.get("migrationDate"));
            m.put("consultationInfo", object("unlockTime", release.get("unlockTime")));
        }
        return m;
    }

    private long latestOfAll() throws IOException {
        long max = 0;
        for (String section : new String[]{"skus", "looks", "categories", "banners", "films", "skincare"}) {
            max = Math.max(max, latest(entries(section)));
        }
        return max;
    }

    private Object cacheStatus() throws IOException {
        Map<String, Object> m = ok();
        List<Entry> skus = entries("skus");
        Map<String, Long> byVendor = new TreeMap<>();
        for (Entry e : skus) {
            byVendor.merge(e.get("vendor"), e.number("lastModified"), Math::max);
        }
        List<Object> skuStatus = new ArrayList<>();
        for (Map.Entry<String, Long> v : byVendor.entrySet()) {
            skuStatus.add(object("id", v.getKey(), "lastModified", v.getValue()));
        }
        m.put("skuStatus", skuStatus);
        m.put("skuStatusLastModified", latest(skus));
        List<Object> categories = new ArrayList<>();
        for (Entry c : entries("categories")) {
            List<Entry> films = entries("films", f -> c.get("categoryId").equals(f.get("category")));
            long maxFilm = 0;
            for (Entry f : films) {
                maxFilm = Math.max(maxFilm, f.number("filmId"));
            }
            categories.add(object("categoryId", c.number("categoryId"), "maxFilmId", maxFilm, "showNew", false,
                    "lastModified", Math.max(c.number("lastModified"), latest(films))));
        }
        m.put("categoryList", categories);
        m.put("beautyTipTimestamp", latest(entries("films")));
        long looks = latest(entries("looks"));
        m.put("beautyCategoryLastModified", latest(entries("categories")));
        m.put("extraTimestamp", looks);
        m.put("brandOrderVersion", latest(skus));
        m.put("skuSetVersion", 0);
        m.put("mkTreeStatus", object("timestamp", looks));
        return m;
    }

    private Object skuTree(String type) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Entry e : entries("skus", e -> e.get("type").equals(type))) {
            list.add(object("skuGUID", e.id, "lastModified", e.number("lastModified")));
        }
        return withValue(ok(), "skus", list);
    }

    private Object skusByGuids(List<String> guids) throws Exception {
        List<Object> list = new ArrayList<>();
        for (String guid : guids) {
            Entry e = entry("skus", guid);
            list.add(e == null ? object("skuGUID", guid, "status", "NOT_FOUND") : sku(e));
        }
        return withValue(ok(), "skus", list);
    }

    private Map<String, Object> sku(Entry e) throws Exception {
        List<Object> items = new ArrayList<>();
        for (String item : e.get("items").split(";")) {
            String[] f = item.split(":");
            if (f.length == 3) {
                // an item's more-info, try-it and shop pages: the entry's keys named after the item
                String guid = f[0].trim();
                items.add(object("itemGUID", guid, "name", f[1].trim(), "color", f[2].trim(),
                        "moreInfoURL", address(e.get(guid + ".moreInfoURL")), "tryItURL", address(e.get(guid + ".tryItURL")),
                        "shoppingURL", address(e.get(guid + ".shoppingURL"))));
            }
        }
        return object("skuGUID", e.id, "skuId", e.number("skuId"), "name", e.get("name"), "productName", e.get("name"),
                "vendor", e.get("vendor"), "type", e.get("type"), "subType", e.get("subType"),
                "status", e.get("status").isEmpty() ? "OK" : e.get("status"),
                "lastModified", e.number("lastModified"), "startTime", e.number("lastModified"),
                "contentZipURL", fileUrl("skus", e, "content.zip"), "contentZipMd5", md5(zip(new File(e.folder, "content"))),
                "imageZipURL", fileUrl("skus", e, "image.zip"), "imageZipMd5", md5(imageZip(e)),
                "dfpZipURL", "", "dfpZipMd5", "", "extraInfo", e.get("extraInfo"), "items", items);
    }

    /** A catalogue address: a path from this server's root is made whole; any other is as written. */
    private String address(String url) {
        return url.startsWith("/") ? self + url : url;
    }

    // ---- looks ----

    /** The look categories (the catalogue's categories) with the looks filed under each. */
    private Object lookTree(String categoryId) throws IOException {
        List<Object> tree = new ArrayList<>();
        for (Entry c : entries("categories", c -> categoryId.isEmpty() || "-1".equals(categoryId) || c.get("categoryId").equals(categoryId))) {
            List<Object> items = new ArrayList<>();
            List<Entry> looks = entries("looks", l -> c.get("categoryId").equals(l.get("category")));
            for (Entry l : looks) {
                items.add(object("mkId", l.number("itemId"), "guid", l.id, "lastModified", l.number("lastModified")));
            }
            tree.add(object("categoryId", c.get("categoryId"), "lastModified", String.valueOf(Math.max(c.number("lastModified"), latest(looks))),
                    "internalName", c.get("name"), "makeupItems", items));
        }
        return withValue(ok(), "makeupItemTree", tree);
    }

    private Object looks(Predicate<Entry> filter) throws IOException {
        List<Object> items = new ArrayList<>();
        for (Entry e : entries("looks", filter)) {
            items.add(look(e));
        }
        return withValue(ok(), "itemList", items);
    }

    private static boolean isLook(Entry e) {
        try {
            return new String(Files.readAllBytes(new File(e.folder, "content/makeup_template.xml").toPath()), StandardCharsets.UTF_8).contains("<look ");
        } catch (IOException ex) {
            return false;
        }
    }

    private Map<String, Object> look(Entry e) {
        return object("itemId", e.number("itemId"), "itemGUID", e.id, "name", e.get("name"), "type", e.get("type"),
                "version", 3.0, "status", 1, "supportMode", "ALL", "lastModified", e.number("lastModified"),
                "downloadurl", fileUrl("looks", e, "content.zip"), "thumbnail", fileUrl("looks", e, "thumb.png"),
                "image", fileUrl("looks", e, "thumb.png"));
    }

    /** The collage templates asked for (by SKU code, brand, event and page, or by guid); each downloads as its image zip. */
    private Object collages(Predicate<Entry> filter) throws IOException {
        List<Object> templates = new ArrayList<>();
        for (Entry e : entries("collages", filter)) {
            templates.add(object("guid", e.id, "type", e.get("type"), "key", e.get("key"), "photoCount", e.number("photoCount"),
                    "downloadUrl", fileUrl("collages", e, "image.zip")));
        }
        return withValue(ok(), "templates", templates);
    }

    /** The looks offered in the editor's looks strip, the locked (premium) ones or the open ones. */
    private Object shopTheLook(boolean locked) throws IOException {
        List<Object> items = new ArrayList<>();
        // Only the entries whose template holds a look (face-art items of the download pages are no looks).
        for (Entry e : entries("looks", l -> isLook(l) && locked == "true".equals(l.get("locked")))) {
            items.add(object("guid", e.id, "thumbnailURL", fileUrl("looks", e, "thumb.png"),
                    "actionImageURL", fileUrl("looks", e, "thumb.png"), "promotionPlace", "editor", "inplace", true));
        }
        return withValue(ok(), "itemList", items);
    }

    // ---- categories and films ----

    /** The categories from the start'th (counted from 1), count of them. */
    private Object categories(int page, int pageSize) throws IOException {
        List<Entry> all = entries("categories");
        List<Object> list = new ArrayList<>();
        for (int i = Math.max(0, page - 1); i < Math.min(all.size(), page - 1 + pageSize); i++) {
            Entry c = all.get(i);
            list.add(object("categoryId", c.number("categoryId"), "name", c.get("name"), "longName", c.get("longName"),
                    "coverImgURL", fileUrl("categories", c, "thumb.png"), "lastModified", c.number("lastModified")));
        }
        Map<String, Object> m = withValue(ok(), "categories", list);
        m.put("totalCount", all.size());
        return m;
    }

    private Object films(String categoryId, int start, int count) throws IOException {
        List<Entry> all = entries("films", f -> f.get("category").equals(categoryId));
        List<Object> list = new ArrayList<>();
        // records are counted from 1
        for (int i = Math.max(0, start - 1); i < Math.min(all.size(), start - 1 + count); i++) {
            Entry f = all.get(i);
            list.add(object("filmId", f.number("filmId"), "source", f.get("source"), "description", f.get("description"),
                    "thumbnailURL", fileUrl("films", f, "thumb.png"), "videoURL", f.get("videoURL"),
                    "lastModified", f.number("lastModified")));
        }
        Map<String, Object> m = withValue(ok(), "films", list);
        // where the category's list ends: the app keeps it to know a short last page is complete
        m.put("lastModified", all.size());
        m.put("totalSize", all.size());
        return m;
    }

    // ---- launcher ----

    /** One banner config for each asked-for ad unit that the catalogue has banners for. */
    private Object banners(List<String> adUnits) throws IOException {
        List<Object> result = new ArrayList<>();
        for (String unit : adUnits) {
            List<Object> banners = new ArrayList<>();
            for (Entry b : entries("banners", b -> b.get("adUnit").equals(unit))) {
                banners.add(object("adUnitItemID", b.id, "adImageURL", fileUrl("banners", b, b.get("image")),
                        "actionURL", b.get("actionURL"), "type", b.get("type"), "rotationMS", b.number("rotationMS"),
                        "lastModified", b.number("lastModified"), "endDate", b.number("endDate"), "bannerTitle", b.get("title")));
            }
            if (banners.isEmpty()) {
                continue;
            }
            result.add(object("adUnit", object("adUnitID", unit, "rotationPeriod", 5, "adUnitVersion", "1", "maxDisplayCount", banners.size()),
                    "banners", banners));
        }
        return withValue(ok(), "result", result);
    }

    /** Racing mode (every banner shown in turn) is on for an ad unit when one of its banners asks for it. */
    private Object racingMode(List<String> adUnits) throws IOException {
        List<Object> results = new ArrayList<>();
        for (String unit : adUnits) {
            results.add(object("adUnitID", unit,
                    "racingMode", !entries("banners", b -> b.get("adUnit").equals(unit) && "true".equals(b.get("racingMode"))).isEmpty()));
        }
        return withValue(ok(), "results", results);
    }

    /** The launcher's cards, in the catalogue's order. */
    private Object feed() throws IOException {
        List<Entry> cards = entries("feed");
        cards.sort((a, b) -> Long.compare(a.number("order"), b.number("order")));
        List<Object> list = new ArrayList<>();
        for (Entry c : cards) {
            list.add(object("cardId", c.id));
        }
        return withValue(ok(), "resultList", list);
    }

    // ---- skin care ----

    private Object skincareBrands() throws IOException {
        List<Object> list = new ArrayList<>();
        for (Entry b : entries("skincare", b -> "brand".equals(b.get("kind")))) {
            List<Object> products = new ArrayList<>();
            for (Entry p : entries("skincare", p -> b.id.equals(p.get("brand")))) {
                products.add(object("id", p.id));
            }
            list.add(object("brandId", b.id, "brandName", b.get("name"), "description", b.get("description"),
                    "production", true, "testbed", true, "products", products));
        }
        return withValue(ok(), "result", list);
    }

    private Object skincareBrandInfo(List<String> ids) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Entry b : entries("skincare", b -> "brand".equals(b.get("kind")) && ids.contains(b.id))) {
            list.add(object("id", b.id, "payload", object("id", b.id, "name", b.get("name"), "description", b.get("description")),
                    "image", object("url", fileUrl("skincare", b, "thumb.png"))));
        }
        return withValue(ok(), "results", list);
    }

    private Object skincareProducts(List<String> ids) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Entry p : entries("skincare", p -> "product".equals(p.get("kind")) && ids.contains(p.id))) {
            List<Object> scores = new ArrayList<>();
            for (String score : p.get("scores").split(",")) {
                String[] f = score.split(":");
                if (f.length == 3) {
                    scores.add(object("type", f[0].trim(), "min", Integer.parseInt(f[1].trim()), "max", Integer.parseInt(f[2].trim())));
                }
            }
            list.add(object("productId", p.id, "productName", p.get("name"), "imageUrl", fileUrl("skincare", p, "thumb.png"),
                    "routine", p.get("routine"), "shoppable", false, "soldOut", false, "minAge", p.number("minAge"),
                    "maxAge", p.number("maxAge"), "recommendScores", scores));
        }
        return withValue(ok(), "results", list);
    }

    // ---- JSON ----

    private static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) v) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
