package com.qualabex.java.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Pipeline transform node for reading in a block of data.
 */

public class FileInputPT extends PipelineTransform implements Runnable {
    private String mPath = null;
    
    public FileInputPT (ClassLoader cl) {
        super(cl);
    }

    /**
     * Returns a null OutputStream as this node does not accept input from a previous transform.
     *
     * @return null.
     */

    public OutputStream getOutputStream() {
        return null;
    }

    /**
     * Closes the input stream if it is still open on notification that all
     * threads have exited.
     */

    public void join() {
        try {
            if (null != mInputStream) {
                mInputStream.close();
            }
        } catch (IOException e) {
            // Nothing can be done
        }
    }

    /**
     * Processes the data block contained within this node and forward it on to the next node in the pipeline when
     * this node is started.  This node will exit when the block of data is written.
     */

    public void run() {
        byte[] buffer = new byte[mBufferSize];
            try {
                int read;
                while (-1 != (read = mInputStream.read(buffer))) {
                    mOutputStream.write(buffer, 0, read);
                }
                mOutputStream.close();
            } catch(Throwable ex) {
                mThrowable = ex;
                if (mStop) {         // Errors raised after a stop request are ignored
                        mThrowable = (null);
                }
            }
    }

    /**
     * Sets pipeline options for this pipeline node.
     * <p>
     * See {@link PipelineTransform#setParameter(String, String)} for an explanation of valid options for this method.
     * This method provides support for the following options names:
     * <ul>
     *    <li>FILENAME</li>
     *    <li>PATH</li>
     *    <li>XML</li>
     * </ul>
     * If no option name is matched in this method, the <code>setParameter</code> method of the base class is called.
     *
     * @param option    The name of the option to be set.
     * @param value     The value of the option to be set.
     */

    public void setParameter(String option, String value) {
        if (option.equalsIgnoreCase("FILENAME") || option.equalsIgnoreCase("PATH") || option.equalsIgnoreCase("XML")) {
            try {
                PathToStream p2sHelper = new PathToStream();
                mPath = p2sHelper.pathToURI(value, false);
                mInputStream = p2sHelper.URIToInputStream(mPath);
            } catch(IOException ex) {
                // Ensure a stored exception exists if the specified input stream can't be opened
                mThrowable = new Throwable("The given file location '" + value + "' could not be read.", ex);
            }
        } else {
            super.setParameter(option, value);
        }
    }

    /**
     * Executes a new thread of execution to process the block of data.
     *
     * @return Indication of whether or not the transform was successfully started.
     */

    public boolean start() {
        if (null != mNextTransform) {
            if (0 == mBufferSize) {
                mBufferSize = 1024 * 1024;
            }
            mOutputStream = mNextTransform.getOutputStream();
            super.createThread(this);
        }
        return (super.start());
    }

    /**
     * Returns the contents of the input stream as a string, reading the stream to its end and closing it.
     * 
     * @return contents of the data stream as a string, or null if it could not be read.
     */

    public String toString() {
        char buffer[] = new char[1024];
        Writer writer = new StringWriter();

        try {
            if (null != mInputStream) {
                InputStreamReader inputStreamReader = new InputStreamReader(mInputStream, "UTF-8");
                Reader reader = new BufferedReader(inputStreamReader);

                int read;
                while ( -1 != (read = reader.read(buffer))) {
                    writer.write(buffer, 0, read);
                }

                mInputStream.close();
            }
            return writer.toString();
        } catch (IOException ex) {
            return (null);
        }
    }
}
