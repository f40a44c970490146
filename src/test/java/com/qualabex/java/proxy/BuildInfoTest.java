/*
 * Checks BuildInfo's command-line entry point and DefaultLog4j's console logging by capturing what
 * they print. Every BuildInfo call goes through run, which points System.out and System.err at
 * in-memory buffers, restores both streams in a finally block and returns stdout followed by
 * stderr. The -xsd cases write their schema and XML files into a temporary directory that is fresh
 * for each test.
 */
package com.qualabex.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildInfoTest {

	/**
	 * Declares a note element holding one n element of type xs:int, so "<n>3</n>" validates and
	 * "<n>three</n>" does not; the include case swaps xs:int for the type num.
	 */
	private static final String SCHEMA =
		"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"note\">"
		+ "<xs:complexType><xs:sequence><xs:element name=\"n\" type=\"xs:int\"/></xs:sequence>"
		+ "</xs:complexType></xs:element></xs:schema>";

	/**
	 * JUnit sets this per test instance, so each test writes into its own directory and reused
	 * names such as out.xml don't collide.
	 */
	@TempDir
	Path mDir;

	/** runs BuildInfo.main and returns what it printed, stdout then stderr */
	private static String run(String... args) {
		// The original streams are saved so finally can put them back; without that, later tests
		// would print into a discarded buffer.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		try {
			// Autoflush makes each println reach the buffer before the buffer is read.
			System.setOut(new PrintStream(printed, true));
			System.setErr(new PrintStream(errors, true));
			// assertTimeoutPreemptively runs main on another thread and aborts it after 20
			// seconds; System.out and System.err are global, so that thread's output is captured
			// too.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> BuildInfo.main(args));
		} finally {
			System.setOut(out);
			System.setErr(err);
		} // try-finally
		// Stdout comes first, then stderr, so an assertion can match a message from either stream.
		return printed + errors.toString();
	} // run

	@Test
	public void versionPrintsTheFullVersion() {
		assertEquals("QualaBex JNI Proxy version 1.10 (build 62)", run("-version").trim());
	}

	@Test
	public void noOrUnknownArgumentPrintsUsage() {
		assertTrue(run().contains("Usage: java com.qualabex.java.proxy.BuildInfo [options]"));
		// An unknown option prints the same usage text as no option at all.
		assertTrue(run("-bogus").contains("-version\tDisplay version information"));
	}

	@Test
	public void xsdWritesValidXmlAndReportsInvalidXml() throws Exception {
		Path schema = Files.writeString(mDir.resolve("note.xsd"), SCHEMA);
		Path good = Files.writeString(mDir.resolve("good.xml"), "<note><n>3</n></note>");
		Path bad = Files.writeString(mDir.resolve("bad.xml"), "<note><n>three</n></note>");
		Path out = mDir.resolve("out.xml");

		// A valid file prints nothing containing "failed", and the output file receives the XML.
		assertFalse(run("-xsd", good.toString(), schema.toString(), out.toString()).contains("failed"));
		assertTrue(Files.readString(out).contains("<note><n>3</n></note>"));

		String printed = run("-xsd", bad.toString(), schema.toString(), mDir.resolve("out2.xml").toString());
		// The printed text is the assertion message, so a failure shows what BuildInfo actually
		// reported.
		assertTrue(printed.startsWith("Validation failed: "), printed);
		assertTrue(printed.contains("'three'"), printed);

		// a schema that includes another by a relative location
		Files.writeString(mDir.resolve("types.xsd"), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xs:simpleType name=\"num\"><xs:restriction base=\"xs:int\"/></xs:simpleType></xs:schema>");
		// including.xsd uses the type num from types.xsd by a relative schemaLocation, which must
		// resolve against the including schema's directory; an empty printout means validation
		// passed.
		Path including = Files.writeString(mDir.resolve("including.xsd"), SCHEMA.replace("xs:int", "num")
			.replace("<xs:element name=\"note\">", "<xs:include schemaLocation=\"types.xsd\"/><xs:element name=\"note\">"));
		assertEquals("", run("-xsd", good.toString(), including.toString(), mDir.resolve("out3.xml").toString()));
	}

	@Test
	public void defaultLog4jLogsToTheConsoleUntilCleared() {
		Logger logger = LoggerFactory.getLogger("DF.ConsoleTest");
		DefaultLog4j defaults = new DefaultLog4j();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			// System.out is swapped before setDefaults, and the test expects the log line in the
			// swapped stream.
			defaults.setDefaults(null);
			logger.error("while set");
			defaults.clearDefaults();
			logger.error("after clear");
		} finally {
			System.setOut(out);
		} // try-finally
		// The expected prefix holds the level, the thread name, the logger name and the caller's
		// file name, followed by a line number.
		assertTrue(printed.toString().startsWith("ERROR [main] DF.ConsoleTest(BuildInfoTest.java:"), printed.toString());
		// After clearDefaults, an error logged through the same logger must no longer reach the
		// console.
		assertFalse(printed.toString().contains("after clear"), printed.toString());
	}

	@Test
	public void xsdWithAnUnreadableFileReportsItAndEnds() throws Exception {
		Path schema = Files.writeString(mDir.resolve("note.xsd"), SCHEMA);
		Path good = Files.writeString(mDir.resolve("good.xml"), "<note><n>3</n></note>");
		String out = mDir.resolve("out.xml").toString();

		// The message repeats the path exactly as it was given, and trim drops the trailing
		// newline.
		assertEquals("Validation failed: The given file location 'missing.xml' could not be read.",
			run("-xsd", "missing.xml", schema.toString(), out).trim());
		assertEquals("Validation failed: The given root schema location 'missing.xsd' could not be read.",
			run("-xsd", good.toString(), "missing.xsd", out).trim());
	}
}
