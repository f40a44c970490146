/*
 * Pretty-prints XML as one pipeline stage on its own thread. Bytes written to the stream from
 * getOutputStream are read back through mO2I and parsed by a namespace-aware SAX reader that loads
 * no external entities or DTDs. An identity stylesheet with indenting switched on then copies the
 * document into the next stage's output stream. setParameter keeps the declaration and indent
 * settings and passes other options to the base class. Errors in run are kept in mThrowable unless
 * the stage was being stopped.
 */
package com.qualabex.java.proxy;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This processor pretty prints XML.
 * 
 * @see com.qualabex.java.proxy.PipelineTransform
 */
public class XMLPrettyPrintPT extends PipelineTransform implements Runnable
{
	private Logger	mLogger = LoggerFactory.getLogger("DF.PipelineTransform.XMLPrettyPrint");
	/**
	 * Sent as the processor's indent-amount property; the XML_Indent parameter replaces it as an
	 * unchecked string.
	 */
	private String	mIndent = "3";
	/**
	 * When false, run asks the transformer to omit the XML declaration; when true the
	 * transformer's default is left alone.
	 */
	private boolean	mXMLDecl = true;
	/**
	 * strip-space drops whitespace-only text nodes, so the input's own layout does not mix with
	 * the new indentation, and the single template copies every node and attribute recursively.
	 */
	private static final String PRETTY_PRINT_XSL = 
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>"
		+ "<xsl:stylesheet version=\"1.0\" "
		+ "               xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
		+ "               xmlns:xalan=\"http://xml.apache.org/xslt\">"
		+ "   <xsl:strip-space elements=\"*\"/>"
	      + "   <xsl:template match=\"@*|node()|comment()|processing-instruction()|text()\">"
	      + "      <xsl:copy>"
	      + "         <xsl:apply-templates select=\"@*|node()|comment()|processing-instruction()|text()\"/>"
	      + "      </xsl:copy>"
	      + "   </xsl:template>"
	      + "</xsl:stylesheet>"
	      ;

	public XMLPrettyPrintPT(ClassLoader cl)
	{
		super(cl);
	}

	@Override
	public OutputStream getOutputStream()
	{
		// Creates the O2I pair only when there is no stream yet; setParameter clears mOutputStream
		// to force a rebuild here.
		if (null == mOutputStream) super.createO2I();
		return mOutputStream;
	}

	@Override
	public void run()
	{
		try
		{
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			StringReader stringReader = new StringReader(PRETTY_PRINT_XSL);
			StreamSource xslSource = new StreamSource(stringReader);
			Transformer transformer = transformerFactory.newTransformer(xslSource);
			// Logs the transformer's defaults before they are overridden.
			if (mLogger.isDebugEnabled())
			{
				String value;
				value = transformer.getOutputProperty(OutputKeys.INDENT);
				mLogger.debug("Transformer key (old): {}='{}'", OutputKeys.INDENT, value);
				value = transformer.getOutputProperty(OutputKeys.METHOD);
				mLogger.debug("Transformer key (old): {}='{}'", OutputKeys.METHOD, value);
				value = transformer.getOutputProperty(OutputKeys.OMIT_XML_DECLARATION);
				mLogger.debug("Transformer key (old): {}='{}'", OutputKeys.OMIT_XML_DECLARATION, value);
			}
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			if (false == mXMLDecl) transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// Reach into Xalan, without cast, to set 'xalan:indent-amount' and 'xalan:line-separator' 
			Properties props;
			Enumeration<?> propKeys;
			if (null != (props = transformer.getOutputProperties()))
			{
				if (null != (propKeys = props.propertyNames()))
				{
					// Counts the two properties found: when both are set and debug logging is off,
					// the loop stops early; with debug on it keeps going so every key is logged.
					int didBoth = 0;
					while (propKeys.hasMoreElements())
					{
						String key = (String) propKeys.nextElement();
						String value = transformer.getOutputProperty(key);
						mLogger.debug("Transformer key: {}='{}'", key, value);
						// Output property keys are named in {uri}local form, so matching on the
						// text after the closing brace finds indent-amount in any namespace.
						if (key.endsWith("}indent-amount"))
						{
							transformer.setOutputProperty(key, mIndent);
							value = transformer.getOutputProperty(key);
							mLogger.debug("Transformer key (new): {}='{}'", key, value);
							didBoth++;
							if (false == mLogger.isDebugEnabled() && 2 == didBoth) break;
						}
						else if (key.endsWith("}line-separator"))
						{
							transformer.setOutputProperty(key, "\n");
							value = transformer.getOutputProperty(key);
							mLogger.debug("Transformer key (new): {}='{}'", key, value);
							didBoth++;
							if (false == mLogger.isDebugEnabled() && 2 == didBoth) break;
						}
					}
				}
			}
			// Makes sure mO2I exists before its input stream is read below.
			getOutputStream();
			StreamResult result = new StreamResult(mNextTransform.getOutputStream());
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// Turning off external entities and external DTD loading keeps parsing from fetching
			// outside resources.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
			SAXSource source = new SAXSource(xmlReader, new InputSource(mO2I.getInputStream()));
			transformer.transform(source, result);
			// Closes the reader that held the stylesheet text.
			stringReader.close();
		}
		catch (Throwable t)
		{
			// Save the Throwable for propagating up to the invoker
			mThrowable = t;
			// Signal to the O2I stream that we are stopping
			if (null != mO2I) mO2I.setStop();
			// If we are being stopped, swallow this throwable
			if (mStop) mThrowable = null;
		}
		finally
		{
			// Closing the next stage's stream even on failure lets that stage reach end of input
			// instead of waiting.
			try { mNextTransform.getOutputStream().close(); }
			catch (IOException e) { }
		}
	}

	@Override
	public void setParameter(String option, String value)
	{
		if (option.equalsIgnoreCase("XMLDecl"))
		{
			// parseBoolean gives true only for "true" in any case; "yes" or null give false, which
			// omits the declaration.
			mXMLDecl = Boolean.parseBoolean(value);
		}
		else if (option.equalsIgnoreCase("XML_Indent"))
		{
			// Passed to the transformer as is; a non-numeric value is not caught here.
			mIndent = value;
		}
		else
		{
			super.setParameter(option, value);
			// Rebuilt below, so that a new buffer size or count takes effect.
			mOutputStream = null;
		}
		// Must invoke to initialize any base class members
		getOutputStream();
	}

	@Override
	public boolean start()
	{
		// The thread running this object must exist before the base class starts it.
		super.createThread(this);
		return super.start();
	}

} // END CLASS: XMLPrettyPrintPT
