/*
 * Joins a writer thread to a reader thread through a bounded queue of byte chunks. The output side
 * fills a fixed buffer and, on flush or when the buffer is full, copies the filled part into a new
 * chunk and queues it, waiting in 50 ms steps while the queue is full. The input side takes chunks
 * one at a time and serves reads from the current chunk. The two sides share only the queue and
 * the eof and stop flags: closing the output marks eof after a final flush, while closing the
 * input, an interrupt or setStop raises stop, which ends the waits on both sides.
 */
package com.qualabex.java.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Connects an output stream to an input stream through a bounded queue of byte buffers.
 */
public class OutputToInputStream {
    private InputStream mInputStream = null;
    private  OutputStream mOutputStream = null;

    private ArrayBlockingQueue<byte[]> mQueue = null;
    /**
     * Set when the output side closes. Queued chunks are still drained first, because the reader
     * polls once more after it sees this flag.
     */
    private volatile boolean mEof = false;
    /**
     * Raised by the reader's close, by an interrupt on either side, or by setStop; it ends the
     * wait loops on both sides.
     */
    private volatile boolean mStop = false;
    
    private class O2IInputStream extends InputStream {
        private byte[] mBuf = null;
        private int mPos = 0;
        
        @Override
        public int available() throws IOException {
            // Counts only the unread part of the current chunk, not the chunks still queued: a
            // 10-byte chunk with mPos 4 gives 6.
            if ( null != mBuf )
                return mBuf.length - mPos;
            else
                return 0;
        }

        @Override
        public void close() {
            mStop = true;
            mBuf = null;
            mPos = 0;
        }

        /**
         * Drops the current chunk and waits for the next one; false means end of stream, which is
         * reached on stop, or on eof once the queue is empty.
         */
        private boolean nextBuffer() throws IOException {
            mBuf = null;
            mPos = 0;
            try {
                //blocks until something becomes available
                while (  ( null == ( mBuf = mQueue.poll( 50, TimeUnit.MILLISECONDS ) ) )
                      && ( false == mStop )
                      && ( false == mEof ) )
                {
                }
                // The writer may queue its last chunk and set eof between a poll and the flag check.
                if ( ( null == mBuf ) && ( false == mStop ) )
                    mBuf = mQueue.poll();
            } catch (InterruptedException ex) {
                // Raising stop here also makes a writer blocked in flush give up instead of
                // waiting.
                mStop = true;
                throw new IOException("Received InterruptedException while attempted to read the next buffer.");
            }
            
            if ( null == mBuf )
                return false; //eof
            else
                return true; //new buffer available
        }

        @Override
        public int read() throws IOException {
            if (((null == mBuf) || (1 > mBuf.length - mPos)) && !nextBuffer())
                return -1; //eof
            
            // The mask maps a byte such as -1 to 255, so -1 is returned only at end of stream.
            return mBuf[mPos++] & 0xFF;
        }
        
    	@Override
        public int read(byte[] b) throws IOException
        {
            if ( null == b )
                throw new NullPointerException( "byte array is null." );
            if ( ( ( null == mBuf ) || ( 1 > ( mBuf.length - mPos ) ) ) && !nextBuffer()) 
                return -1; //eof
            
            // A read never spans chunks; it returns at most the rest of the current one, so
            // callers loop for more.
            int readL = b.length;
            if ( readL > ( mBuf.length - mPos ) )
                readL = mBuf.length - mPos;
            
            System.arraycopy( mBuf, mPos, b, 0, readL );
            mPos += readL;
            
            return readL;
        }

    	@Override
        public int read(byte[] b, int offset, int needL) throws IOException
        {
            if ( null == b )
                throw new NullPointerException( "byte array is null." );
            
            if ( 0 > offset )
                throw new IndexOutOfBoundsException( "The read offset is negative." );
            else if ( 0 > needL )
                throw new IndexOutOfBoundsException( "The read request length is negative." );
            else if ( ( offset + needL ) > b.length )
                throw new IndexOutOfBoundsException( "The read offset and length exceed the buffer size." );

            if ( ( ( null == mBuf ) || ( 1 > ( mBuf.length - mPos ) ) ) && !nextBuffer() )
                return -1; //eof
            
            // Example: with 3 bytes left in the chunk and needL 10, 3 bytes land at b[offset] and
            // 3 is returned.
            int readL = needL;
            if ( readL > ( mBuf.length - mPos ) )
                readL = mBuf.length - mPos;
            
            System.arraycopy( mBuf, mPos, b, offset, readL );
            mPos += readL;
            
            return readL;
        }
    }
    
    private class O2IOutputStream extends OutputStream 
    {
        private byte[] mBuf = null;
        private int mPos = 0;
        
        @Override
        public void close() throws IOException
        {
            flush();
            mEof = true;
        }
        
        @Override
        public void flush() throws IOException 
        {
            if (0 < mPos)
            {
                // The bytes are copied because mBuf is reused once mPos resets; queuing mBuf
                // itself would let later writes overwrite a chunk not yet read.
                byte[] writeBuf = new byte[ mPos ];
                System.arraycopy( mBuf, 0, 
                                  writeBuf, 0, mPos );
                try
                {
                    // Retries every 50 ms while the queue is full, so a stop is noticed within one
                    // step.
                    while ( false == mQueue.offer(  writeBuf, 50, TimeUnit.MILLISECONDS ) )
                    {
                        if ( mStop )
                            throw new IOException( "The IO streams were stopped." );
                    }
                }
                catch ( InterruptedException ex )
                {
                    mStop = true;
                    throw new IOException( "Received InterruptedException while writing to the internal queue." );
                }
            }
            mPos = 0;
        }

        @Override
        public void write(int b) throws IOException {
            if ( 1 > ( mBuf.length - mPos ) )
            {
                flush();
            }
            
            mBuf[ mPos ++ ] = (byte) b;
        }

    	@Override
        public void write(byte[] b) throws IOException
        {
        	int pos = 0;
        	int left = b.length;
        	
        	while ( 0 < left )
        	{
        		int room = 0;
        		
        		// After a flush the local room stays zero, so that pass copies nothing and the
        		// next pass sees the emptied buffer. Example: with bufferSize 4, writing 10 bytes
        		// queues two chunks of 4 and leaves 2 in mBuf.
        		if ( 0 == ( room = ( mBuf.length - mPos ) ) )
        		{
        			flush();
        			// Once the streams are stopped the call returns early, leaving the rest of b
        			// unwritten.
        			if ( mStop )
        				return;
        		}
        		
        		int wrote = 0;
        		if ( left > room )
        			wrote = room;
        		else
        			wrote = left;
        		
        		System.arraycopy( b, pos, mBuf, mPos, wrote );
        		
        		left -= wrote;
        		pos += wrote;
        		mPos += wrote;
        	}
        }

    	@Override
        public void write(byte[] b, int offset, int writeL) throws IOException
        {
        	// Same filling loop as write(byte[]), over writeL bytes starting at offset; a bad
        	// range is reported only by arraycopy.
        	while ( 0 < writeL )
        	{
        		int room = 0;
        		
        		if ( 0 == ( room = ( mBuf.length - mPos ) ) )
        		{
        			flush();
        			if ( mStop )
        				return;
        		}
        		
        		int wrote = 0;
        		if ( writeL > room )
        			wrote = room;
        		else
        			wrote = writeL;
        		
        		System.arraycopy( b, offset, mBuf, mPos, wrote );
        		
        		writeL -= wrote;
        		offset += wrote;
        		mPos   += wrote;
        	}
        }
        
        public O2IOutputStream( int bufferSize ) {
            mBuf = new byte[ bufferSize ];
        }
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }
    
    public void setStop() {
    	mStop = true;
    	// Clearing drops the unread chunks and frees room for a writer blocked in flush.
    	mQueue.clear();
    }
    public OutputToInputStream( int capacity, int bufferSize )
    {
    	// Non-positive values fall back to a queue of 5 chunks and an 8 KiB buffer, and the buffer
    	// size also bounds the size of each chunk.
    	if ( 0 >= capacity )
    		capacity = 5;
    	
    	if ( 0 >= bufferSize )
    		bufferSize = ( 8 * 1024 );
    	
        mQueue = new ArrayBlockingQueue<byte[]>( capacity );
        mInputStream = new O2IInputStream();
        mOutputStream = new O2IOutputStream( bufferSize );
    }
}
