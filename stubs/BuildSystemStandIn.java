// Stand-in for the build system that the releaser drives, none of which can be had here:
// its web server (project.jsp), its Oracle database (an H2 TCP server holding build_commands),
// its build agent and the staging server, all on localhost over HTTPS.
// Start (after mvn -B package): java -cp target/h2.jar stubs/BuildSystemStandIn.java <user> <password> <project,...> [httpsPort] [dbPort]
// It writes target/standin.jks, self-signed for localhost, whose password is <password> (6 characters at least).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BuildSystemStandIn {
	private static String user, password;
	private static Set<String> projects;
	private static Connection db;
	private static final AtomicInteger commands = new AtomicInteger(), generations = new AtomicInteger();
	private static final Set<String> sessions = ConcurrentHashMap.newKeySet(), loggedIn = ConcurrentHashMap.newKeySet();
	private static final Map<String,String> releases = new ConcurrentHashMap<>(), built = new ConcurrentHashMap<>();
	private static final ScheduledExecutorService agent = Executors.newSingleThreadScheduledExecutor();

	public static void main(String[] args) throws Exception {
		user = args[0];
		password = args[1];
		projects = Set.of(args[2].split(","));
		int port = args.length > 3 ? Integer.parseInt(args[3]) : 8443;
		String dbPort = args.length > 4 ? args[4] : "9092";

		File store = new File("target/standin.jks");
		store.getParentFile().mkdirs();
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "standin", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "30",
				"-keystore", store.getPath(), "-storepass", password).inheritIO().start();
		if (keytool.waitFor() != 0) throw new IllegalStateException("keytool could not make " + store);

		db = DriverManager.getConnection("jdbc:h2:mem:bs", user, password);
		db.createStatement().execute("create table build_commands(command_id int primary key, command_status varchar(20), command_result varchar(400))");
		org.h2.tools.Server.createTcpServer("-tcpPort", dbPort).start();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", BuildSystemStandIn::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("ready: https://localhost:" + port + " jdbc:h2:tcp://localhost:" + dbPort + "/mem:bs");
	}

	private static void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String,String> query = params(x.getRequestURI().getRawQuery());
		System.out.println(x.getRequestMethod() + " " + x.getRequestURI());
		int status = 200;
		String body = "";
		try {
			if (path.startsWith("/project.jsp")) {
				String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
				String project = query.get("proj");
				if (!basic.equals(x.getRequestHeaders().getFirst("Authorization"))) {
					status = 401;
				} else if (!path.contains(";jsessionid=")) {
					String session = UUID.randomUUID().toString();
					sessions.add(session);
					body = "<a href='project.jsp;jsessionid=" + session + "?proj=" + project + "&submit=fullrelease'>full release</a>\n";
				} else if (!sessions.contains(path.substring(path.indexOf('=') + 1))) {
					status = 403;
				} else if ("fullrelease".equals(query.get("submit"))) {
					String tag = query.get("reltag");
					body = command("full release of " + project, () -> {
						if (!projects.contains(project)) return new String[] {"error", "unknown project " + project};
						String release = "cmx-" + project + "-" + (tag == null ? "trunk" : tag);
						releases.put(release, project);
						return new String[] {"done", "released " + release};
					});
				} else if ("fullbuild".equals(query.get("submit"))) {
					String release = query.get("rel");
					body = command("full build of " + release, () -> {
						if (!releases.containsKey(release)) return new String[] {"error", "unknown release " + release};
						String generation = String.valueOf(generations.incrementAndGet());
						built.put(generation, releases.get(release));
						return new String[] {"done", "built generation " + generation + " of " + releases.get(release) + " from " + release};
					});
				} else {
					status = 400;
				}
			} else if (path.equals("/login.jsp")) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
				body = "<form method='post' action='authenticate'><input name='j_username'><input type='password' name='j_password'></form>\n";
			} else if (path.equals("/authenticate") && x.getRequestMethod().equals("POST")) {
				Map<String,String> form = params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String session = session(x);
				if (user.equals(form.get("j_username")) && password.equals(form.get("j_password")) && sessions.contains(session)) {
					loggedIn.add(session);
				} else {
					status = 401;
				}
			} else if (path.startsWith("/build/")) {
				// /build/<project>/<siteId>/cmx-build-<generation>/index.htm or .../dp<env>/select.do
				String[] part = path.split("/");
				String generation = part.length > 5 && part[4].startsWith("cmx-build-") ? part[4].substring("cmx-build-".length()) : "";
				boolean isBuilt = part.length > 5 && part[2].equals(built.get(generation));
				boolean isLoggedIn = loggedIn.contains(session(x));
				if (part.length == 6 && part[5].equals("index.htm")) {
					status = isLoggedIn && isBuilt ? 200 : 404;
				} else if (part.length == 7 && part[5].startsWith("dp") && part[6].equals("select.do") && "Submit".equals(query.get("confirm"))) {
					status = !isLoggedIn ? 403 : !isBuilt ? 404 : 200;
					if (status == 200) System.out.println("staged generation " + generation + " of " + part[2] + " to site " + part[3] + ", installation " + part[5]);
				} else {
					status = 404;
				}
			} else {
				status = 404;
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}

	interface Work {
		String[] run();
	}

	// Adds a command that is not done yet; the build agent finishes it a moment later with the work's status and result.
	private static String command(String what, Work work) throws Exception {
		int id = commands.incrementAndGet();
		update("insert into build_commands values(?, 'queued', null)", id);
		System.out.println("command " + id + ": " + what);
		agent.schedule(() -> {
			String[] end = work.run();
			try {
				update("update build_commands set command_status=?, command_result=? where command_id=?", end[0], end[1], id);
				System.out.println("command " + id + " " + end[0] + ": " + end[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, 1, TimeUnit.SECONDS);
		return "<a href='monitor.jsp?track=" + id + "'>monitor</a>\n";
	}

	private static synchronized void update(String sql, Object... values) throws Exception {
		try (PreparedStatement stmt = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) stmt.setObject(i + 1, values[i]);
			stmt.executeUpdate();
		}
	}

	private static String session(HttpExchange x) {
		String cookie = String.valueOf(x.getRequestHeaders().getFirst("Cookie"));
		int index = cookie.indexOf("JSESSIONID=");
		return index < 0 ? "" : cookie.substring(index + "JSESSIONID=".length()).split(";")[0];
	}

	private static Map<String,String> params(String text) {
		Map<String,String> map = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int index = pair.indexOf('=');
			if (index > 0) map.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
		}
		return map;
	}
}
