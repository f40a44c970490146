package com.qualabex.java.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This processor validates, presumably schematic, XML.
 * 
 * @see com.qualabex.java.proxy.PipelineTransform
 */
public class XMLValidationPT extends PipelineTransform implements Runnable
{
	private boolean			mNeedNotify = false;
	private Logger			mLogger = LoggerFactory.getLogger("DF.PipelineTransform.XMLValidation");
	private String			mXMLSchema = null;
	private InputStream	mXMLSchemaStream = null;
	private InputStream	mXMLStream = null;
	
	public XMLValidationPT(ClassLoader cl)
	{
		super(cl);
	}

	@Override
	public OutputStream getOutputStream()
	{
		if (null == mOutputStream) super.createO2I();
		return mOutputStream;
	}

	@Override
	public void run()
	{
		SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		try
		{
			mLogger.debug("Validation root schema: '{}'", mXMLSchema);
			getOutputStream();
			// Uses the stream opened when the XML_SCHEMA parameter was set; its URI resolves relative
			// includes and imports.
			Schema schema = schemaFactory.newSchema(new StreamSource(mXMLSchemaStream, mXMLSchema));
			Validator validator = schema.newValidator();
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			StreamResult result = new StreamResult(mNextTransform.getOutputStream());
			StreamSource source;
			// A stream given by setXMLStream takes precedence over data written into this stage's
			// output stream.
			if (null != mXMLStream)
			{
				source = new StreamSource(mXMLStream);
			}
			else
			{
				source = new StreamSource(mO2I.getInputStream());
			}
			// The validated document is written to the next stage. Invalid input throws and is
			// kept in mThrowable.
			validator.validate(source, result);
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
			try { mNextTransform.getOutputStream().close(); }
			catch (IOException e) { }
			// With NOTIFY true, a thread waiting on this object is woken after the next stream is
			// closed.
			if (mNeedNotify)
			{
				synchronized (this)
				{
					notify();
				}
			}
		}
	}

	@Override
	public void setParameter(String option, String value)
	{
		if (option.equalsIgnoreCase("NOTIFY"))
		{
			mNeedNotify = Boolean.parseBoolean(value);
		}
		else if (option.equalsIgnoreCase("XML_SCHEMA"))
		{
			try
			{
				PathToStream p2sHelper = new PathToStream();
				mXMLSchema = p2sHelper.pathToURI(value, false);
				mXMLSchemaStream = p2sHelper.URIToInputStream(mXMLSchema);
			}
			catch (IOException ex)
			{
				// The read failure is stored rather than thrown, so setParameter still returns
				// normally.
				mThrowable = new Throwable("The given root schema location '" + value + "' could not be read.", ex);
			}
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

	public void setXMLStream(InputStream xmlStream)
	{
		mXMLStream = xmlStream;
	}

	@Override
	public boolean start()
	{
		super.createThread(this);
		return super.start();
	}

} // END CLASS: XMLValidationPT
