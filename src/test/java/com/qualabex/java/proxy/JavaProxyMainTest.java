/*
 * Runs JavaProxyMain in a child JVM, started the way the host starts it, and checks its exit
 * status and output. start builds the command from the current JDK's launcher and a class path of
 * target/classes plus the jars in target/lib. run reads the merged output to end of stream before
 * waiting, then puts the exit value in front of it. The tests expect these statuses: 1 for usage,
 * 2 for bad options, 3 for missing options, 4 for connection or login failures, and 0 after
 * Destroy.
 */
package com.qualabex.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.host.ProxyHost;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs JavaProxyMain as the host starts it: as a process of its own, with the README's class path.
 */
public class JavaProxyMainTest {

	private static Process start(String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(
			System.getProperty("java.home") + "/bin/java",
			"-cp", "target/classes" + File.pathSeparator + "target/lib/*",
			"com.qualabex.java.proxy.JavaProxyMain"));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets a single stream hold all the messages the tests match.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/** the exit status, then what the process printed */
	private static String run(String... args) throws Exception {
		Process process = start(args);
		// Reading to end of stream first keeps the child from blocking on a full pipe;
		// readAllBytes returns once the child closes its output.
		String printed = new String(process.getInputStream().readAllBytes());
		// waitFor returns false if the process is still running after 30 seconds, which fails the
		// test.
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		return process.exitValue() + " " + printed;
	}

	@Test
	public void argumentErrorsEndWithTheirStatus() throws Exception {
		// A trailing -k without a value gives the usage text with status 1, while a trailing
		// -logcfg without a value gives status 2.
		assertTrue(run("-p", "1", "-k").startsWith("1 Usage: "));
		assertEquals("2 -p value 'x' is not a valid integer", run("-p", "x", "-k", "key").trim());
		assertEquals("2 -q is an unknown option", run("-q", "1", "-k", "key").trim());
		assertEquals("2 -logcfg requires a value", run("-p", "1", "-k", "key", "-logcfg").trim());
		assertTrue(run("-h", "localhost", "-k", "key").startsWith("3 -p was not specified"));
		assertTrue(run("-h", "localhost", "-p", "1").startsWith("3 -k was not specified"));
	}

	@Test
	public void noHostOrARefusedKeyEndsWithStatus4() throws Exception {
		int port;
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
		// so the proxy's connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		String failed = run("-h", "localhost", "-p", String.valueOf(port), "-k", "key");
		assertTrue(failed.startsWith("4 ") && failed.contains("Failed to initialize Java proxy."), failed);

		// This host accepts only the key "key", so a login with "other" is refused.
		ProxyHost host = new ProxyHost(0, "key", new PrintStream(PrintStream.nullOutputStream()));
		failed = run("-h", "localhost", "-p", String.valueOf(host.getPort()), "-k", "other");
		assertTrue(failed.startsWith("4 ") && failed.contains("Login refused."), failed);
	}

	@Test
	public void destroyEndsTheProxyWithStatus0() throws Exception {
		ProxyHost host = new ProxyHost(0, "key", new PrintStream(PrintStream.nullOutputStream()));
		Process proxy = start("-h", "localhost", "-p", String.valueOf(host.getPort()), "-k", "key");
		// awaitLogin waits up to 20000 ms for the proxy's first login.
		assertTrue(host.awaitLogin(20000));
		assertTrue(host.send("JNIInvoke GetVersion").contains("version 1.10"));
		// Destroy is answered with error 9, and the process is then expected to end with status 0.
		assertTrue(host.send("JNIInvoke Destroy").startsWith("error 9: "));
		assertTrue(proxy.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, proxy.exitValue());
	}
}
