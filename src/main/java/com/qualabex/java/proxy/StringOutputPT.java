/*
 * Pipeline end stage that collects everything written to it in memory and hands it back as UTF-8
 * text through toString.
 */
package com.qualabex.java.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Pipeline end point that collects the output into a UTF-8 string.
 */

public class StringOutputPT extends PipelineTransform {
	
	
	public StringOutputPT( ClassLoader cl )
	{
		super( cl );
	}
	
	public boolean appendTransform( PipelineTransform trans )
	{
		/**
		 * No append transform, we are the end point.
		 */
		
		return false;
	}
	
	public void join()
	{
		try
		{
			if ( null != mOutputStream )
			{
				mOutputStream.close();
			}
		}
		catch( IOException ex ) {}
	}
	
    public void setParameter( String option, String value )
    {
    	if (  true == option.equalsIgnoreCase( "XML_Column" ) )
    	{
    		/**
    		 * Accepted and ignored.
    		 */
    	}
    	else
    	{
    		super.setParameter( option, value );
    	}
    }

    public boolean start()
    {
        // Each start replaces the buffer, dropping any earlier output.
        mOutputStream = new ByteArrayOutputStream();
        
        return super.start();
    }
	
	public void stop() 
	{
		if ( mStop )
			return;
		
		try
		{
			if ( null != mOutputStream )
				mOutputStream.close();
		}
		catch ( IOException ex ) { }
		finally
        {
            // The base stop clears mOutputStream, so toString returns null afterward; read the
            // text before stopping.
            super.stop();
        }
	}
	
	public String toString()
	{
		String string = null; 
		try
		{
			if ( null == mOutputStream )
				return null;
			
			// Decodes every byte written so far; closing a ByteArrayOutputStream keeps its
			// contents, so join loses nothing.
			string = ( (ByteArrayOutputStream)mOutputStream ).toString( "utf-8" );
		}
		catch ( UnsupportedEncodingException ex )
		{
			string = null;
		}
		
		return string;
	}
	
}
