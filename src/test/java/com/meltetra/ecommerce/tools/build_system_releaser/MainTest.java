package com.meltetra.ecommerce.tools.build_system_releaser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

// Runs Main in its own JVM, as a user does.
class MainTest {
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";

	@Test
	void fewerThanFiveArgumentsPrintUsage() throws Exception {
		String[] run = releaser("bslogin=someone", "bspassword=secret1", "project=shop", "unknown=1");
		assertEquals("255", run[0]);
		assertTrue(run[1].startsWith("usage is: releaser.jar -jar "), run[1]);
		for (ARG arg : ARG.values()) {
			assertTrue(run[1].contains(" " + arg.getParamName() + "=<value>"), arg.getParamName());
		}
	}

	// Returns the exit status and what Main printed.
	private static String[] releaser(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(1, TimeUnit.MINUTES));
		return new String[] {"" + process.exitValue(), output};
	}
}
