/*
 * Checks the pipeline transforms and their helper classes. prettyPrint builds a three-stage chain
 * by appending both later stages to the head, starts the head, moves the head's bytes into the
 * printer on the test thread, then joins and reads the collected text. Other tests cover
 * restarting a stopped pipeline, PathToStream's URI handling, OutputToInputStream's read sizes,
 * and JNIEnvJPC's timing log through a temporary log4j appender.
 */
package com.qualabex.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

public class PipelineTest {

	/** the README's example: StringInputPT -> XMLPrettyPrintPT -> StringOutputPT, joined at the printer or the head */
	private static String prettyPrint(String xml, String xmlDecl, boolean joinTheHead) throws Exception {
		StringInputPT input = new StringInputPT(null);
		input.setParameter("Value", xml);
		XMLPrettyPrintPT printer = new XMLPrettyPrintPT(null);
		// With XML_Indent set to 2, each nested element is indented by two spaces, as the expected
		// text shows.
		printer.setParameter("XML_Indent", "2");
		printer.setParameter("XMLDecl", xmlDecl);
		StringOutputPT output = new StringOutputPT(null);
		// Both stages are appended to the head, and the order of the calls sets their order in the
		// chain.
		input.appendTransform(printer);
		input.appendTransform(output);
		input.start();
		// The test thread copies the head's output into the printer; transferTo returns only at
		// the end of the head's stream, so this must run after start.
		input.getInputStream().transferTo(printer.getOutputStream());
		(joinTheHead ? input : printer).join();
		return output.toString();
	}

	@Test
	public void prettyPrintIndentsTheXml() throws Exception {
		String printed = prettyPrint("<a><b>text</b><c/></a>", "false", false);
		// The expected text uses "\n" line ends, and trim drops any trailing newline.
		assertEquals("<a>\n  <b>text</b>\n  <c/>\n</a>", printed.trim());
		// joining the head joins the later stages too
		assertEquals(printed, prettyPrint("<a><b>text</b><c/></a>", "false", true));
	}

	@Test
	public void aStoppedPipelineStartsAgainAndReportsItsErrors() throws Exception {
		StringInputPT input = new StringInputPT(null);
		input.setParameter("Value", "<a/>");
		XMLPrettyPrintPT printer = new XMLPrettyPrintPT(null);
		input.appendTransform(printer);
		input.appendTransform(new StringOutputPT(null));
		input.start();
		// After stop, the same chain is started again with unclosed XML; once it is joined, the
		// parse error must be stored on the head.
		input.stop();
		input.setParameter("Value", "<a>");
		input.start();
		input.getInputStream().transferTo(printer.getOutputStream());
		input.join();
		assertNotNull(input.getException());
	}

	@Test
	public void pathToStreamKeepsZipUrlsAndRefusesUrisWithoutScheme() throws Exception {
		PathToStream p2s = new PathToStream();
		// With false as the second argument, a zip: URL wrapping an http URL comes back unchanged.
		assertEquals("zip:http://host/a.zip", p2s.pathToURI("zip:http://host/a.zip", false));
		// A relative path without a scheme makes URIToFileReader throw IOException, while the two
		// stream methods return null.
		assertThrows(IOException.class, () -> p2s.URIToFileReader("data/a.xml"));
		assertNull(p2s.URIToInputStream("data/a.xml"));
		assertNull(p2s.URIToOutputStream("data/a.xml"));
	}

	@Test
	public void xmlDeclValueDecidesTheDeclaration() throws Exception {
		assertTrue(prettyPrint("<a/>", "true", false).startsWith("<?xml"));
		assertFalse(prettyPrint("<a/>", "false", false).startsWith("<?xml"));
	}

	@Test
	public void outputToInputStreamChunksHaveTheBufferSize() throws Exception {
		// Ten bytes are read back as 4, 4 and 2, so each read returns at most 4 bytes even though
		// the buffer holds 100.
		OutputToInputStream o2i = new OutputToInputStream(5, 4);
		OutputStream out = o2i.getOutputStream();
		out.write("0123456789".getBytes());
		// Closing the writing side ends the stream, so the read loop gets -1 after the last chunk.
		out.close();
		InputStream in = o2i.getInputStream();
		byte[] buffer = new byte[100];
		List<Integer> chunks = new ArrayList<Integer>();
		for (int read; -1 != (read = in.read(buffer)); ) {
			chunks.add(read);
		}
		assertEquals(List.of(4, 4, 2), chunks);
	}

	@Test
	public void writeTimingsLogsCallCountsAndTotals() {
		List<String> lines = new ArrayList<String>();
		Logger logger = Logger.getLogger("DF.TimingsTest");
		// The appender keeps only the rendered messages; requiresLayout returns false because no
		// layout formats them.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				lines.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		// INFO lets INFO and higher events reach the appender, whatever level the logger inherits.
		logger.setLevel(Level.INFO);
		logger.addAppender(appender);
		try {
			JavaProxyClass jpc = new JNIEnvJPC(null);
			// FindClass is timed at 5 and then 7 and NewObject at 3, which should give "FindClass:
			// 2, 12", that is two calls and a total of 12, and "NewObject: 1, 3".
			jpc.updateTimings("FindClass", 5);
			jpc.updateTimings("FindClass", 7);
			jpc.updateTimings("NewObject", 3);
			jpc.writeTimings("DF.TimingsTest");
		} finally {
			// The appender is removed in finally so it does not stay on the shared logger after a
			// failure.
			logger.removeAppender(appender);
		}
		// Sorting makes the comparison independent of the order in which writeTimings logs the
		// names.
		lines.sort(null);
		assertEquals(List.of("FindClass: 2, 12", "NewObject: 1, 3"), lines);
	}
}
