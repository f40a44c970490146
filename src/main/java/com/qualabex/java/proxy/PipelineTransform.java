/*
 * Base for the stages of a processing pipeline, linked as a singly linked list through
 * mNextTransform. Each stage may own a worker thread and an in-memory pipe. start, join and stop
 * act on a stage and then pass on to the next one, so calling them on the head covers the whole
 * chain, and stop clears a stage's streams and thread.
 */
package com.qualabex.java.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PipelineTransform
{
	public String mEol = System.getProperty( "line.separator" );
	
	private ClassLoader mLoader = null;
	
	/**
	 * The deck size for the internal output to input stream mechanism.
	 */
	
	private int mBufferCt = 0;
	
	/**
	 * The block size for the buffering input and output streams
	 */
	
	protected int mBufferSize = 0;
	
	protected OutputToInputStream mO2I = null;

	protected OutputStream mOutputStream = null;
	
	protected InputStream mInputStream = null;

    protected volatile boolean mStop = false;

	protected PipelineTransform mNextTransform = null;

	protected Thread mThread = null;
	
	protected volatile Throwable mThrowable = null;
	
	protected PipelineTransform( ClassLoader cl )
	{
		mLoader = cl;
	}
	
	/**
	 * Walks to the last stage and links trans there; the result is whatever the tail's
	 * appendTransform returns.
	 */
	public boolean appendTransform( PipelineTransform trans )
	{
		if ( null != mNextTransform )
			return mNextTransform.appendTransform( trans );
		
		mNextTransform = trans;
		return true;
	}
	
	protected void createO2I()
	{
		// Unset or unparsable counts and sizes are 0 here, which OutputToInputStream replaces with
		// its defaults; the writer end of the pipe becomes this stage's output.
		mO2I = new OutputToInputStream( mBufferCt, 
				mBufferSize );
		mOutputStream = mO2I.getOutputStream();
	}
	
	protected void createThread( Runnable main )
	{
		mThread = new Thread( main );
		if ( null != mLoader )
			mThread.setContextClassLoader( mLoader );
	}
	
	/**
	 * Returns the first error recorded, looking from this stage down the chain.
	 */
	public Throwable getException()
	{
		if ( null != mThrowable )
			return mThrowable;
		else if ( null != mNextTransform )
			return mNextTransform.getException();
		else
			return null;
	}

	public InputStream getInputStream()
	{
		return mInputStream;
	}
	
	public PipelineTransform getNextTransform()
	{
		return mNextTransform;
	}
	
	public OutputStream getOutputStream()
	{
		return mOutputStream;
	}
	
	public void join()
	{
		try
		{

			// Closing the output first lets the worker see end of input and finish, so the thread
			// join below can return; an IOException from close skips the joins, since all steps
			// share one try.
			if ( null != mOutputStream )
			{
				mOutputStream.close();
			}
			else if ( null != mInputStream )
			{
				mInputStream.close();
			}

            if ( null != mThread )
            {
            		mThread.join();
            }

            if ( null != mNextTransform )
			{
				mNextTransform.join();
			}
		}
		catch( IOException | InterruptedException ex ) 
		{
		}
	}

    public void setParameter( String option, String value )
    {
    	if ( true == option.equalsIgnoreCase( "BUFFERCOUNT" ) )
    	{
    		try
    		{
    			mBufferCt = Integer.parseInt( value );
    		}
    		catch ( NumberFormatException ex )
    		{
    			mBufferCt = 0;
    		}
    	}
    	else if ( true == option.equalsIgnoreCase( "BUFFERSIZE" ) )
    	{
    		try
    		{
    			mBufferSize = Integer.parseInt( value );
    		}
    		catch ( NumberFormatException ex )
    		{
    			mBufferSize = 0;
    		}
    	}
    	else
    	{
    		throw new IllegalArgumentException( "Option '" + option +"' is unknown." );
    	}
    }
	
	public boolean start()
	{
		// A stage with a recorded error refuses to start; otherwise the chain's result is the
		// tail's.
		if ( null != mThrowable )
			return false;
		
		// A stage started again after stop() can be stopped again.
		mStop = false;
		
		if ( null != mThread )
		{
			mThread.start();
		}
		
		if ( null != mNextTransform )
		{
			return mNextTransform.start();
		}
		
		return true;
	}
	
	public void stop()
	{
		if ( mStop )
			return;
		
		mStop = true;
		try
		{
	                
			try
			{
				if ( null != mOutputStream )
				{
					mOutputStream.close();
				}
				else if ( null != mInputStream )
				{
					mInputStream.close();
				}
			}
			catch( IOException ex ) { }
		
            if ( null != mThread )
            {
            		// The interrupt ends a worker blocked in a pipe wait; an InterruptedException
            		// while joining skips the next stage and the pipe stop, though the fields are
            		// still cleared.
            		mThread.interrupt();
            		mThread.join();
            }

			// Stopped after the worker has ended, so the worker still finds the next stage's stream.
			if ( null != mNextTransform )
			{
				mNextTransform.stop();
			}

            if ( null != mO2I )
            {
            		mO2I.setStop();
            }
		}
		catch( InterruptedException ex ) 
		{
		}
		finally
		{  
            mInputStream = null;
            mO2I = null;
            mOutputStream = null;
            mThread = null;
		}
	}
}
