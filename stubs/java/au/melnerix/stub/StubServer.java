package au.melnerix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend and the outside hosts the code names (test side, not app code): one plain-JDK
 * server on 127.0.0.1, port 80 (HTTP) and 443 (HTTPS), answering by the Host header; each host family is a
 * {@link Host} in {@link #hosts}. The JVM that runs the app reaches it through two settings only (pom.xml, surefire
 * argLine): -Djdk.net.hosts.file=stubs/hosts (every host name the code names on 127.0.0.1) and
 * -Djavax.net.ssl.trustStore=target/stub-tls/truststore.jks, which this server writes when it starts: it makes a
 * fresh key pair and certificate with the JDK's keytool, the certificate's names being every name in stubs/hosts.
 * Call {@link #ensureStarted()} once per JVM before the app's first request (the start harness and tests do): it runs
 * the server in a JVM of its own, since under Robolectric Conscrypt is the first security provider and the JDK's
 * TLS server code fails to start there. Or run {@link #main} alone.
 */
public final class StubServer {
    /** Answers the requests of one host family. */
    interface Host {
        void handle(Call c) throws IOException;
    }

    /** JVM-wide "running" mark: Robolectric loads this class again in each of its sandboxes. */
    private static final String RUNNING = "au.melnerix.stub.running";
    private static final String READY = "stub: ready";

    private StubServer() {}

    /** Host name -> its handler; a later host family adds its names here. */
    private static Map<String, Host> hosts(File data) {
        Map<String, Host> hosts = new HashMap<>();
        BackendHost backend = new BackendHost(data);
        for (String name : BackendHost.NAMES) hosts.put(name, backend);
        for (String name : OnDemandHost.NAMES) hosts.put(name, backend.onDemand);
        for (String name : YouTubeHost.NAMES) hosts.put(name, backend.youTube);
        WeatherHost weather = new WeatherHost(data);
        for (String name : WeatherHost.NAMES) hosts.put(name, weather);
        GitHubHost gitHub = new GitHubHost(data);
        for (String name : GitHubHost.NAMES) hosts.put(name, gitHub);
        SportsHost sports = new SportsHost(data);
        for (String name : SportsHost.NAMES) hosts.put(name, sports);
        return hosts;
    }

    /**
     * Starts the server unless this JVM has it running already: in a JVM of its own, with this JVM's hosts file,
     * trust store and stub folder, that ends with this one. Returns once it answers. Data from stubs/ (or -Dstub.dir)
     * under the working folder.
     */
    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING) != null) return;
            try {
                // the folder these classes were loaded from (au/melnerix/stub/StubServer.class, 4 levels down)
                Path classes = Path.of(StubServer.class.getResource("StubServer.class").toURI()).getParent().getParent().getParent().getParent();
                List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                        "--add-opens", "jdk.httpserver/sun.net.httpserver=ALL-UNNAMED", "-cp", classes.toString()));
                for (String p : List.of("jdk.net.hosts.file", "javax.net.ssl.trustStore", "stub.dir")) {
                    if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
                }
                cmd.addAll(List.of(StubServer.class.getName(), "--until-stdin-closes"));
                Process server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder said = new StringBuilder();
                for (String line = null; !READY.equals(line); ) {
                    line = out.readLine();
                    if (line == null) throw new IOException("it ended:\n" + said);
                    System.out.println(line);
                    said.append(line).append('\n');
                }
                Thread echo = new Thread(() -> out.lines().forEach(System.out::println), "stub-server-output");
                echo.setDaemon(true);
                echo.start();
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("backend stand-in did not start: " + e.getMessage(), e);
            }
            System.setProperty(RUNNING, "127.0.0.1:80,443");
        }
    }

    /** Runs the server here; with --until-stdin-closes (ensureStarted), until the starting JVM closes its stdin. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println(READY);
        if (args.length > 0 && args[0].equals("--until-stdin-closes")) {
            System.in.transferTo(OutputStream.nullOutputStream());
            System.exit(0);
        }
        Thread.currentThread().join();
    }

    private static void start() throws Exception {
        File dir = new File(System.getProperty("stub.dir", "stubs")).getAbsoluteFile();
        File hostsFile = new File(System.getProperty("jdk.net.hosts.file", new File(dir, "hosts").getPath()));
        File trust = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls/truststore.jks")).getAbsoluteFile();
        Map<String, Host> hosts = hosts(new File(dir, "data"));
        ExecutorService pool = Executors.newCachedThreadPool();
        // ports first, so that only the JVM that holds them rewrites the trust store
        HttpServer http = HttpServer.create();
        HttpsServer https = HttpsServer.create();
        bind(http, 80);
        bind(https, 443);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(hostsFile, trust)));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", ex -> serve(ex, hosts));
            s.setExecutor(pool);
            s.start();
        }
        System.out.println("stub: backend stand-in on 127.0.0.1:80 and :443 for " + new TreeSet<>(hosts.keySet()));
    }

    private static void bind(HttpServer s, int port) throws IOException, InterruptedException {
        InetSocketAddress at = new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port);
        for (int tries = 0; ; tries++) {
            try {
                s.bind(at, 50);
                return;
            } catch (BindException e) {
                // another JVM's stand-in (a test run in another work tree); it frees the port when it ends
                if (tries == 120) throw new BindException("127.0.0.1:" + port + " still taken after 2 minutes");
                if (tries == 0) System.out.println("stub: 127.0.0.1:" + port + " is taken, waiting for it");
                Thread.sleep(1000);
            }
        }
    }

    private static void serve(HttpExchange ex, Map<String, Host> hosts) {
        try {
            Call c = new Call(ex);
            Host host = hosts.get(c.host);
            try {
                if (host == null) c.json(404, Json.obj("error", "no stand-in for host " + c.host));
                else host.handle(c);
            } catch (RuntimeException e) {
                e.printStackTrace();
                if (c.status == 0) c.json(500, Json.obj("error", e.toString()));
            }
            System.out.println("stub: " + c.method + " " + c.host + c.path + " -> " + c.status);
        } catch (IOException e) {
            System.out.println("stub: " + ex.getRequestURI() + " failed: " + e);
        } finally {
            ex.close();
        }
    }

    /**
     * Makes a key pair and certificate with keytool (its names: every host in [hostsFile]) into the trust store's
     * folder, writes the trust store holding the certificate, and returns the server's TLS context.
     */
    private static SSLContext tls(File hostsFile, File trust) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        for (String line : Data.lines(hostsFile)) {
            String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
            if (words.length > 1) names.addAll(Arrays.asList(words).subList(1, words.length));
        }
        File folder = trust.getParentFile();
        folder.mkdirs();
        File keys = new File(folder, "server.p12");
        keys.delete();
        String pass = "stand-in";
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", pass,
                "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=MELNERIX backend stand-in",
                "-ext", "SAN=" + names.stream().map(n -> "dns:" + n).collect(Collectors.joining(",")) + ",ip:127.0.0.1")
                .redirectErrorStream(true).start();
        String said = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool: " + said);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, pass.toCharArray());
        }
        // JKS: the JVM reads it with no trust-store password set
        KeyStore ts = KeyStore.getInstance("JKS");
        ts.load(null, null);
        ts.setCertificateEntry("melnerix-backend-stand-in", ks.getCertificate("stub"));
        try (OutputStream out = new FileOutputStream(trust)) {
            ts.store(out, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
