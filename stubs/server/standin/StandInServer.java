// Stand-in for every HTTPS host the app calls (../shared/BACKEND.md): the app's own backend (Backend), the
// model APIs (ModelApis) and the file hosts (assets.example, cdn.assets.example, downloads.example, ... : files
// from a folder it is given, 404 otherwise). One com.sun.net.httpserver.HttpsServer on 127.0.0.1:443 answers
// them all with one certificate whose SANs name every host in stubs/server/hosts, and tells them apart by the
// Host header. The JVM that runs the app reaches it through -Djdk.net.hosts.file=stubs/server/hosts and
// -Djavax.net.ssl.trustStore=<the keystore the build makes> (surefire's argLine); the code's URLs stay as written.
// SMS codes it issues are printed to its log ("[stand-in] 短信验证码 …") and readable with lastCode(phone).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The handle of the JVM's one stand-in server. {@link #start} is idempotent; under Robolectric each sandbox
 * loads its own copy of this class, so every copy forwards to the one the system class loader holds.
 */
public final class StandInServer {
    static final Set<String> BACKEND_HOSTS =
            Set.of("danmaku.example", "danmaku-api.example", "api-host.example", "app.example", "payments.example");
    static final Set<String> MODEL_HOSTS =
            Set.of("dashscope.aliyuncs.com", "ark.cn-beijing.volces.com", "api.deepseek.com", "api.siliconflow.cn");

    private static StandInServer instance;

    private final Engine engine; // in the home copy
    private final Object home;   // in any other copy: the home copy's handle

    private StandInServer(Engine engine, Object home) {
        this.engine = engine;
        this.home = home;
    }

    /**
     * Starts the stand-in on 127.0.0.1:443 (or -Dstandin.port) unless this JVM already runs it, and returns its
     * handle. Files are served from filesDir/&lt;host&gt;/&lt;path&gt; (null: -Dstandin.files, else a new temporary
     * folder); uploads are stored there too. The key is read from -Dstandin.keystore, else the trust store.
     */
    public static synchronized StandInServer start(Path filesDir) {
        if (instance != null) return instance;
        Class<?> homeClass;
        try {
            homeClass = Class.forName(StandInServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            homeClass = StandInServer.class;
        }
        if (homeClass != StandInServer.class) {
            try {
                instance = new StandInServer(null, homeClass.getMethod("start", Path.class).invoke(null, filesDir));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("stand-in: cannot reach the system class loader's copy", e);
            }
        } else {
            try {
                instance = new StandInServer(new Engine(filesDir), null);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in: cannot start: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    /** The running server's handle, or null when this JVM has not started one. */
    public static synchronized StandInServer running() { return instance; }

    /** The last SMS code issued to the phone ("138…" or "+86138…"), or null. */
    public String lastCode(String phone) {
        return engine != null ? engine.backend.lastCode(phone) : (String) forward("lastCode", phone);
    }

    /** The account holding the phone as the info call shows it, plus password (MD5 hex as received),
     *  qq_openid, wx_openid and tokens (how many are valid); null when there is none. */
    @SuppressWarnings("unchecked")
    public Map<String, String> user(String phone) {
        return engine != null ? engine.backend.user(phone) : (Map<String, String>) forward("user", phone);
    }

    /** What sundry/latest_version answers from now on (as sundry/add_version would store it). */
    public void setLatestVersion(String versionCode, String versionName, String downloadUrl, String updateIntro, boolean force) {
        if (engine != null) engine.backend.setLatestVersion(versionCode, versionName, downloadUrl, updateIntro, force);
        else forward("setLatestVersion", versionCode, versionName, downloadUrl, updateIntro, force);
    }

    /** The calls answered so far, oldest first, as "METHOD host path status". */
    @SuppressWarnings("unchecked")
    public List<String> requests() {
        if (engine == null) return (List<String>) forward("requests");
        synchronized (engine.requests) { return new ArrayList<>(engine.requests); }
    }

    /** The folder files are served from (filesDir/&lt;host&gt;/&lt;path&gt;). */
    public Path filesDir() {
        return engine != null ? engine.files : (Path) forward("filesDir");
    }

    private Object forward(String name, Object... args) {
        for (Method m : home.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(home, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("stand-in: no method " + name);
    }

    static void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    /** Runs the stand-in alone until stopped: optional argument, the folder to serve files from. */
    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Paths.get(args[0]) : null);
        log("已启动：https://127.0.0.1:" + s.engine.port + "，文件目录 " + s.filesDir() + "；按 Ctrl-C 停止");
    }

    /** The server itself (only in the system class loader's copy). */
    private static final class Engine {
        final Path files;
        final Backend backend;
        final int port;
        final List<String> requests = new ArrayList<>();

        Engine(Path filesDir) throws Exception {
            String dir = filesDir != null ? filesDir.toString() : System.getProperty("standin.files");
            files = (dir != null ? Paths.get(dir) : Files.createTempDirectory("standin-files")).toAbsolutePath().normalize();
            Files.createDirectories(files);
            backend = new Backend(files);
            port = Integer.getInteger("standin.port", 443);

            String store = System.getProperty("standin.keystore", System.getProperty("javax.net.ssl.trustStore"));
            if (store == null) store = "target/standin/standin.p12";
            char[] pass = System.getProperty("standin.keystorePassword",
                    System.getProperty("javax.net.ssl.trustStorePassword", "changeit")).toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(store))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = bind(Integer.getInteger("standin.waitSeconds", 300));
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", this::handle);
            server.start();
            log("监听 127.0.0.1:" + port + "（" + store + "），文件目录 " + files);
        }

        /** Binds the port; while another JVM's stand-in holds it, waits up to the given seconds for it. */
        private HttpsServer bind(int waitSeconds) throws IOException, InterruptedException {
            InetSocketAddress address = new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), port);
            for (int waited = 0; ; waited++) {
                try {
                    return HttpsServer.create(address, 64);
                } catch (BindException e) {
                    if (waited >= waitSeconds) throw e;
                    if (waited == 0) log("端口 " + port + " 被占用（另一个 JVM 的 stand-in？），等待它释放，最多 " + waitSeconds + " 秒");
                    Thread.sleep(1000);
                }
            }
        }

        private void handle(HttpExchange ex) throws IOException {
            Call c = null;
            try {
                c = new Call(ex);
                boolean answered = false;
                if (MODEL_HOSTS.contains(c.host)) answered = ModelApis.handle(c);
                else if (BACKEND_HOSTS.contains(c.host)) answered = backend.handle(c);
                if (!answered && (c.method.equals("GET") || c.method.equals("HEAD"))) answered = file(c);
                if (!answered) c.envelope(404, 404, "Not Found: " + c.method + " " + c.host + c.path, null);
            } catch (Exception e) {
                log("出错: " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
                if (c != null && c.status == 0) c.envelope(500, 500, String.valueOf(e.getMessage()), null);
            } finally {
                String line = ex.getRequestMethod() + " " + (c != null ? c.host + c.path : ex.getRequestURI()) + " " + (c != null ? c.status : 0);
                synchronized (requests) { requests.add(line); }
                log(line);
                ex.close();
            }
        }

        /** Serves files/&lt;host&gt;/&lt;path&gt;; false when there is no such file. */
        private boolean file(Call c) throws IOException {
            String decoded = c.ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            Path hostDir = files.resolve(c.host).normalize();
            Path f = hostDir.resolve(decoded.replaceFirst("^/+", "")).normalize();
            if (!f.startsWith(hostDir) || !Files.isRegularFile(f)) return false;
            String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
            if (type == null) {
                String name = f.getFileName().toString().toLowerCase();
                type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                        : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".webp") ? "image/webp" : "application/octet-stream";
            }
            c.status = 200;
            c.ex.getResponseHeaders().set("Content-Type", type);
            long size = Files.size(f);
            if (c.method.equals("HEAD")) {
                c.ex.getResponseHeaders().set("Content-Length", String.valueOf(size));
                c.ex.sendResponseHeaders(200, -1);
                return true;
            }
            c.ex.sendResponseHeaders(200, size == 0 ? -1 : size);
            if (size > 0) try (OutputStream out = c.ex.getResponseBody()) { Files.copy(f, out); }
            return true;
        }
    }
}
