/*
 * Loads launcher project settings into an immutable record of servers, news, packs, store products
 * and a few links. load reads a given file as properties if one is passed. Otherwise it reads the
 * bundled XML resource, and if that is absent it falls back to the bundled demo properties, which
 * mark the project as demo. Numbered groups such as "server.1.name" are found by keys and read
 * through get, which trims each value and turns a missing one into an empty string.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

record GtaProject(String title, String subtitle, boolean demo, boolean published, List<Server> servers,
                  List<News> news, List<Pack> packs, List<Product> products, String forum,
                  String accountMode, String accountApi, String catalogUrl) {
    record Server(String name, String address, String client, String tags,
                  String load, String ping, String status) {
        @Override
        public String toString() {
            return name;
        }
    }

    record News(String tag, String title, String description, String date, String url) {
    }

    /**
     * Shown as name and version; local packs have an empty version, so they display as "name · ".
     */
    record Pack(String name, String info, String version, String type,
                String details, String source, String sha256) {
        @Override
        public String toString() {
            return name + " · " + version;
        }
    }

    record Product(String name, String price, String icon, String url, String sku) {
    }

    static GtaProject load(Path customProject) throws IOException {
        Properties properties = new Properties();
        boolean demo = false;
        // demo is set only when no file is given and the bundled XML resource is missing.
        if (customProject == null) {
            try (InputStream project = GtaProject.class.getResourceAsStream("/gta-project.xml")) {
                if (project != null) {
                    properties.loadFromXML(project);
                } else {
                    demo = true;
                    try (InputStream bundled = GtaProject.class.getResourceAsStream("/gta-demo.properties")) {
                        if (bundled == null) throw new IOException("GTA demo configuration missing");
                        properties.load(new InputStreamReader(bundled, StandardCharsets.UTF_8));
                    }
                }
            }
        } else {
            // A custom file is read as plain properties (not XML) through Files.newBufferedReader,
            // which decodes UTF-8.
            try (BufferedReader reader = Files.newBufferedReader(customProject)) {
                properties.load(reader);
            }
        }
        List<Server> servers = new ArrayList<>();
        for (String prefix : keys(properties, "server.")) {
            servers.add(new Server(get(properties, prefix + "name"),
                    get(properties, prefix + "address"), get(properties, prefix + "client"),
                    get(properties, prefix + "tags"), get(properties, prefix + "load"),
                    get(properties, prefix + "ping"), get(properties, prefix + "status")));
        }
        List<News> news = new ArrayList<>();
        for (String prefix : keys(properties, "news.")) {
            // The news title comes from the "name" key, because keys() detects a group only by its
            // name entry.
            news.add(new News(get(properties, prefix + "tag"), get(properties, prefix + "name"),
                    get(properties, prefix + "description"), get(properties, prefix + "date"),
                    get(properties, prefix + "url")));
        }
        List<Pack> packs = new ArrayList<>();
        for (String prefix : keys(properties, "pack.")) {
            packs.add(new Pack(get(properties, prefix + "name"),
                    get(properties, prefix + "description"), get(properties, prefix + "version"),
                    get(properties, prefix + "type"), get(properties, prefix + "details"),
                    get(properties, prefix + "url"), get(properties, prefix + "sha256").toLowerCase(Locale.ROOT)));
        }
        List<Product> products = new ArrayList<>();
        for (String prefix : keys(properties, "store.")) {
            products.add(new Product(get(properties, prefix + "name"),
                    get(properties, prefix + "price"), get(properties, prefix + "icon"),
                    get(properties, prefix + "url"), get(properties, prefix + "sku")));
        }
        // Only the bundled XML can publish: demo and custom files are never published, whatever
        // their release.published value.
        boolean published = !demo && customProject == null
                && Boolean.parseBoolean(properties.getProperty("release.published", "false"));
        // account.api and store.catalog default to empty strings; the other settings have the
        // literal defaults shown.
        return new GtaProject(properties.getProperty("title", "GTA UA"),
                properties.getProperty("subtitle", "ROLEPLAY"), demo, published,
                List.copyOf(servers), List.copyOf(news),
                List.copyOf(packs), List.copyOf(products),
                properties.getProperty("forum", "https://forum.example/"),
                properties.getProperty("account.mode", "play-game"), get(properties, "account.api"),
                get(properties, "store.catalog"));
    }

    /**
     * Scans indices 1 to 100 in order and keeps a group only if its name key exists, so gaps are
     * allowed. For example, server.1 and server.3 yield two servers, and anything from index 101
     * up is ignored. Each result is a prefix such as "server.3.".
     */
    private static List<String> keys(Properties properties, String kind) {
        List<String> result = new ArrayList<>();
        for (int index = 1; index <= 100; index++) {
            String prefix = kind + index + '.';
            if (properties.containsKey(prefix + "name")) result.add(prefix);
        }
        return result;
    }

    /**
     * Never returns null: a missing key gives "", and surrounding whitespace is stripped.
     */
    private static String get(Properties properties, String key) {
        return properties.getProperty(key, "").strip();
    }
}
