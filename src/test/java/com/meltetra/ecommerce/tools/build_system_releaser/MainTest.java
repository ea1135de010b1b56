/*
 * Tests Main end to end: each test launches it as a separate java process and checks its exit
 * status, its combined output and the request log of the build-system server started from stubs/.
 * startStandIn launches that server on fresh ports and waits for its "ready" line, then a daemon
 * thread keeps copying its output into standInOutput, which the tests search. All tests share the
 * one server, so projects, sessions and generation numbers built by one test are still there in
 * the next. release adds the database arguments to the login ones and passes them to releaser,
 * which starts the JVM.
 */
package com.meltetra.ecommerce.tools.build_system_releaser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs Main in its own JVM, as a user does, against the stand-in build system of stubs/.
class MainTest {
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	private static final String PASSWORD = "secret1";
	/**
	 * A StringBuffer because the reader thread appends while test threads read; it only grows
	 * during the run, so tests check it with contains or find, never for equality.
	 */
	private static final StringBuffer standInOutput = new StringBuffer();
	private static Process standIn;
	private static int httpsPort, dbPort;

	@BeforeAll
	static void startStandIn() throws Exception {
		httpsPort = freePort();
		dbPort = freePort();
		// The server takes user, password, project list, HTTPS port and database port in that
		// order; PASSWORD also becomes its key store password, which keytool requires to be at
		// least six characters.
		standIn = new ProcessBuilder(JAVA, "-cp", "target/h2.jar", "stubs/BuildSystemStandIn.java", "releaser", PASSWORD, "shop", "" + httpsPort, "" + dbPort)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		String line;
		// Lines printed before "ready" are kept so that, if the process ends first and line is
		// null, the assertion below shows what it printed.
		while ((line = out.readLine()) != null && !line.startsWith("ready")) {
			standInOutput.append(line).append('\n');
		}
		assertNotNull(line, standInOutput.toString());
		// Draining the output after "ready" keeps the server's pipe from filling and blocking it;
		// daemon so the thread never holds the test JVM open.
		Thread reader = new Thread(() -> out.lines().forEach(l -> standInOutput.append(l).append('\n')));
		reader.setDaemon(true);
		reader.start();
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	@Test
	void fewerThanFiveArgumentsPrintUsage() throws Exception {
		// Only four arguments, one of them unknown; the usage text must name every ARG as "
		// name=<value>".
		String[] run = releaser("bslogin=someone", "bspassword=secret1", "project=shop", "unknown=1");
		assertEquals("255", run[0]);
		assertTrue(run[1].startsWith("usage is: releaser.jar -jar "), run[1]);
		for (ARG arg : ARG.values()) {
			assertTrue(run[1].contains(" " + arg.getParamName() + "=<value>"), arg.getParamName());
		}
	}

	@Test
	void releasesAndBuildsSvnTag() throws Exception {
		// The server forms release names as cmx-<project>-<tag>, so tag 1.0 must be followed by a
		// fullbuild request for rel=cmx-shop-1.0.
		String[] run = release("shop", "svn=1.0");
		assertEquals("0", run[0], run[1]);
		for (String step : new String[] {"RELEASE:", "DONE FULL RELEASE", "BUILD:", "DONE FULL BUILD"}) {
			assertTrue(run[1].contains(step), run[1]);
		}
		assertTrue(standInOutput.toString().contains("&submit=fullrelease&reltag=1.0\n"), standInOutput.toString());
		assertTrue(standInOutput.toString().contains("&submit=fullbuild&rel=cmx-shop-1.0\n"), standInOutput.toString());
	}

	@Test
	void releaseOfUnknownProjectEndsWithDbError() throws Exception {
		// "nowhere" is not in the server's project list, so its queued command ends with status
		// error; the logged request shows no reltag was sent.
		String[] run = release("nowhere");
		assertEquals("255", run[0]);
		assertTrue(run[1].contains("error in DB:unknown project nowhere"), run[1]);
		assertTrue(standInOutput.toString().contains("?proj=nowhere&confirm=yes&submit=fullrelease\n"), standInOutput.toString());
	}

	@Test
	void wrongBuildSystemPasswordEndsTheRelease() throws Exception {
		// A wrong bspassword makes project.jsp answer 401, and nothing may be released after it.
		String[] run = releaser("bslogin=releaser", "bspassword=wrong", "project=shop", "oracleurl=jdbc:h2:tcp://localhost:" + dbPort + "/mem:bs",
				"oraclelogin=releaser", "oraclepwd=" + PASSWORD);
		assertEquals("255", run[0]);
		assertTrue(run[1].contains("401") && !run[1].contains("RELEASE:"), run[1]);
	}

	@Test
	void stagesBuiltGenerationOnGivenOrDevInstallation() throws Exception {
		String[] built = release("shop");
		assertEquals("0", built[0], built[1]);
		// The number after BUILD: is the command id; the server logs e.g. "command 3 done: built
		// generation 1 of shop", giving generation 1 for id 3.
		Matcher buildId = Pattern.compile("BUILD:(\\d+)").matcher(built[1]);
		assertTrue(buildId.find(), built[1]);
		Matcher generation = Pattern.compile("command " + buildId.group(1) + " done: built generation (\\d+) of shop").matcher(standInOutput);
		assertTrue(generation.find(), standInOutput.toString());

		// With env=qa, in any argument order, the generation is expected on installation dpqa;
		// without env, on dpdev.
		assertStaged(generation.group(1), "dpqa", "env=qa", "siteId=7", "generation=" + generation.group(1), "project=shop", "bspassword=" + PASSWORD, "bslogin=releaser");
		assertStaged(generation.group(1), "dpdev", "bslogin=releaser", "bspassword=" + PASSWORD, "project=shop", "generation=" + generation.group(1), "siteId=7");

		// a trust store whose password is not the build system's
		File store = new File("target/other-password.jks");
		// keytool changes the copy's store password from PASSWORD to another7, and the -D options
		// passed after the defaults point Main at that copy.
		java.nio.file.Files.copy(new File("target/standin.jks").toPath(), store.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-storepasswd", "-keystore", store.getPath(),
				"-storepass", PASSWORD, "-new", "another7").inheritIO().start().waitFor());
		assertStaged(generation.group(1), "dpdev", "-Djavax.net.ssl.trustStore=" + store, "-Djavax.net.ssl.trustStorePassword=another7",
				"bslogin=releaser", "bspassword=" + PASSWORD, "project=shop", "generation=" + generation.group(1), "siteId=7");
	}

	/**
	 * Main must exit 0 with output ending in the stage status line; the server's "staged" line
	 * reaches standInOutput through the reader thread, so it is polled up to 50 times at 100 ms,
	 * about five seconds.
	 */
	private static void assertStaged(String generation, String installation, String... args) throws Exception {
		String[] run = releaser(args);
		assertEquals("0", run[0], run[1]);
		assertTrue(run[1].trim().endsWith("stage command get: HTTP/1.1 200 OK"), run[1]);
		String staged = "staged generation " + generation + " of shop to site 7, installation " + installation;
		for (int i = 0; i < 50 && !standInOutput.toString().contains(staged); i++) {
			Thread.sleep(100);
		}
		assertTrue(standInOutput.toString().contains(staged), standInOutput.toString());
	}

	private static String[] release(String project, String... more) throws Exception {
		// The JDBC URL reaches the server's in-memory database bs over TCP, with the user and
		// password it was created with.
		List<String> args = new ArrayList<>(Arrays.asList("bslogin=releaser", "bspassword=" + PASSWORD, "project=" + project,
				"oracleurl=jdbc:h2:tcp://localhost:" + dbPort + "/mem:bs", "oraclelogin=releaser", "oraclepwd=" + PASSWORD));
		args.addAll(Arrays.asList(more));
		return releaser(args.toArray(new String[0]));
	}

	// Returns the exit status and what Main printed; arguments that start with -D go to the JVM, after its defaults.
	private static String[] releaser(String... args) throws Exception {
		// The classpath adds the H2 jar so Main can load the JDBC driver for the jdbc:h2 URL.
		List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Djavax.net.ssl.trustStore=target/standin.jks",
				"-Djavax.net.ssl.trustStorePassword=" + PASSWORD, "-Dreleases.url=https://localhost:" + httpsPort, "-Dstaging.url=https://localhost:" + httpsPort,
				"-cp", System.getProperty("java.class.path") + File.pathSeparator + "target/h2.jar"));
		// -D arguments go before the class name so the JVM takes them as system properties; the
		// rest, after it, become Main's arguments.
		Arrays.stream(args).filter(arg -> arg.startsWith("-D")).forEach(command::add);
		command.add(Main.class.getName());
		Arrays.stream(args).filter(arg -> !arg.startsWith("-D")).forEach(command::add);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading until end of stream before waitFor lets Main never block on a full output pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(1, TimeUnit.MINUTES));
		return new String[] {"" + process.exitValue(), output};
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick an unused port, which stays free once the socket closes
		// here.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
