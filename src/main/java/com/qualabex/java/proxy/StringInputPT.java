/*
 * Pipeline source stage whose input stream serves a stored string as UTF-8 bytes; this class sets
 * up no worker thread.
 */
package com.qualabex.java.proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Pipeline source that supplies a string value as a UTF-8 input stream.
 */

public class StringInputPT extends PipelineTransform {
	
	private String mValue = null;
	
	public StringInputPT( ClassLoader cl )
	{
		super( cl );
	}
	
	/**
	 * Closes the input, then joins the later stages.
	 */
	public void join()
	{
		try
		{
			if ( null != mInputStream )
			{
				mInputStream.close();
			}
		}
		catch( IOException ex ) {}
		if ( null != mNextTransform )
		{
			mNextTransform.join();
		}
	}

    public void setParameter( String option, String value )
    {
    	// Value and XML_Column both set the string; other options go to the base class.
    	if ( true == option.equalsIgnoreCase( "Value" ) )
    	{
    		mValue = value;
    	}
    	else if (  true == option.equalsIgnoreCase( "XML_Column" ) )
    	{
    		mValue = value;
    	}
    	else
    	{
    		super.setParameter( option, value );
    	}
    }
	
	public boolean start()
	{
	    try {
            if ( null != mValue )
            {
                // A fresh stream is built on each start, and a null value gives an empty stream.
                mInputStream = new ByteArrayInputStream( mValue.getBytes( "UTF-8" ) );
            }
            else
            {
                mInputStream = new ByteArrayInputStream("".getBytes());
            }
        } catch (UnsupportedEncodingException e) {
        }
 	    
	    return super.start();
	}	
	
	public void stop() 
	{
		if ( mStop )
			return;
		
		try
		{
		    // Closing here runs before the base stop, which closes and clears the streams.
		    if ( null != mInputStream )
				mInputStream.close();
		}
		catch ( IOException ex ) {}
        super.stop();
	}
	
	public String toString()
	{
		return mValue;
	}
}
