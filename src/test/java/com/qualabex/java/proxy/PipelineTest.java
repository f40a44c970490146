package com.qualabex.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

	/** the README's example: StringInputPT -> XMLPrettyPrintPT -> StringOutputPT */
	private static String prettyPrint(String xml, String xmlDecl) throws Exception {
		StringInputPT input = new StringInputPT(null);
		input.setParameter("Value", xml);
		XMLPrettyPrintPT printer = new XMLPrettyPrintPT(null);
		printer.setParameter("XML_Indent", "2");
		printer.setParameter("XMLDecl", xmlDecl);
		StringOutputPT output = new StringOutputPT(null);
		input.appendTransform(printer);
		input.appendTransform(output);
		input.start();
		input.getInputStream().transferTo(printer.getOutputStream());
		printer.join();
		return output.toString();
	}

	@Test
	public void prettyPrintIndentsTheXml() throws Exception {
		String printed = prettyPrint("<a><b>text</b><c/></a>", "false");
		assertEquals("<a>\n  <b>text</b>\n  <c/>\n</a>", printed.trim());
	}

	@Test
	public void xmlDeclValueDecidesTheDeclaration() throws Exception {
		assertTrue(prettyPrint("<a/>", "true").startsWith("<?xml"));
		assertFalse(prettyPrint("<a/>", "false").startsWith("<?xml"));
	}

	@Test
	public void outputToInputStreamChunksHaveTheBufferSize() throws Exception {
		OutputToInputStream o2i = new OutputToInputStream(5, 4);
		OutputStream out = o2i.getOutputStream();
		out.write("0123456789".getBytes());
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
		logger.setLevel(Level.INFO);
		logger.addAppender(appender);
		try {
			JavaProxyClass jpc = new JNIEnvJPC(null);
			jpc.updateTimings("FindClass", 5);
			jpc.updateTimings("FindClass", 7);
			jpc.updateTimings("NewObject", 3);
			jpc.writeTimings("DF.TimingsTest");
		} finally {
			logger.removeAppender(appender);
		}
		lines.sort(null);
		assertEquals(List.of("FindClass: 2, 12", "NewObject: 1, 3"), lines);
	}
}
