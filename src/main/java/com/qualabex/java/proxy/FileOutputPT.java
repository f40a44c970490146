package com.qualabex.java.proxy;

import java.io.IOException;

/**
 * Pipeline transform node for writing a block of data.
 */

public class FileOutputPT extends PipelineTransform {
    private String mPath = null;
    
    public FileOutputPT(ClassLoader cl) {
        super(cl);
    }
    
    /**
     * Appending transformations to this node is not supported.
     *
     * @return false, as the transform is never appended.
     */

    public boolean appendTransform(PipelineTransform trans) {
        return false;
    }

    /**
     * Closes the output stream if it is still open on notification that all
     * threads have exited.
     */

    public void join() {
        try {
            if (null != mOutputStream) {
                mOutputStream.close();
            }
        } catch (IOException e) {
            // Nothing can be done
        }
    }

    /**
     * Sets pipeline options for this transform.
     * <p>
     * See PipelineTransform.setParameter for an explanation of the valid options for this method. This method provides
     * support for the following options names:
     * <ul>
     *     <li>FILENAME</li>
     *     <li>PATH</li>
     *     <li>XML</li>
     * </ul>
     * If no option name is matched in this method, the setParameter method in the PipelineTransform class is called.
     *
     * @param option    The name of the option to be set.
     * @param value     The value of the option to be set.
     */

    public void setParameter(String option, String value) {
        if (option.equalsIgnoreCase("FILENAME") || option.equalsIgnoreCase("PATH") || option.equalsIgnoreCase("XML")) {
            try {
                PathToStream p2sHelper = new PathToStream();
                mPath = p2sHelper.pathToURI(value, false);
                mOutputStream = p2sHelper.URIToOutputStream(mPath);
            } catch(IOException ex) {
                // Ensure a stored exception exists if the specified output stream can't be opened
                mThrowable = new Throwable(
                                    "The given file output location '" + value + "' cannot be written to.", ex);
                
            }
        } else {
            super.setParameter(option, value);
        }
    }    
}
