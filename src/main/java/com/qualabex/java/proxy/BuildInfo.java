package com.qualabex.java.proxy;

/**
 * Provides build information for the QualaBex JNI proxy.
 *
 * @see BuildInfoConstants
 * @see BuildInfo#usage()
 */

public class BuildInfo {

    /**
     * Provides a string representation of the proxy's name, version, and build information.
     *
     * @return proxy's name, version, and build information.
     */

    public static String getFullVersion() {
        String fullVersion;
        fullVersion = BuildInfoConstants.BUILD_INFO_NAME + " version " + BuildInfoConstants.BUILD_INFO_VERSION + " (build " + Integer.toString(BuildInfoConstants.BUILD_INFO_BUILD) + ")";
        if (null != BuildInfoConstants.BUILD_INFO_EXTRA) {
            fullVersion += " [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]";
        }
        return (fullVersion);
    }
    
    /**
     * Utility main method for displaying version information and validating XML files against a schema.
     * 
     * <p>Recognized options are:
     * <ul>
     * <li><code>-version</code> or <code>--version</code> Will display the {@link #getFullVersion()}.</li>
     * <li><code>-xsd</code> followed by the XML file, the XML schema and the output file validates the XML file.</li>
     * </ul>
     * 
     * <p>If an unrecognized argument is provided, or no arguments at all, then {@link #usage()} will be called.</p>
     *
     * @param args   Command line arguments to parse.
     */
    
    public static void main(String[] args) {

        if (0 < args.length) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-version") || args[i].equalsIgnoreCase("--version")) {
                    System.out.println(BuildInfo.getFullVersion());
                } else if (args[i].equalsIgnoreCase("-xsd") && (i + 3 < args.length)) {
                    DefaultLog4j log4jDefaults = new DefaultLog4j();
                    PipelineTransform pipeline = (null);
                    PipelineTransform pipelineNode;
                    try {
                        // Setup defaults depending upon application.
                        log4jDefaults.setDefaults(null);
                        // Setup a pipeline to validate a provided xml file
                        pipeline = new FileInputPT(Thread.currentThread().getContextClassLoader());
                        // Setup the pipeline so that the XML file in pristine form can be extracted.
                        String tmp = args[++i];
                        if (tmp.length() > 32767) {
                            System.err.println(String.format("Provided argument at postition %d is too long. ", i));
                            return;
                        }
                        pipeline.setParameter("XML", tmp);
                        // Setup the XML validation transform
                        XMLValidationPT validateNode = new XMLValidationPT(Thread.currentThread().getContextClassLoader());
                        validateNode.setParameter("NOTIFY", "true");
                        // Setup the XML Schema on one of the pipeline nodes
                        validateNode.setParameter("XML_SCHEMA", args[++i]);
                        pipeline.appendTransform(validateNode);
                        // Setup a terminal pipeline node file transform to hold results for later use
                        pipelineNode = new FileOutputPT(Thread.currentThread().getContextClassLoader());
                        // Setup the pipeline so that the source file can be extracted.
                        tmp = args[++i];
                        if (tmp.length() > 32767) {
                            System.err.println(String.format("Provided argument at postition %d is too long. ", i));
                            return;
                        }
                        pipelineNode.setParameter("XML", tmp);
                        pipeline.appendTransform(pipelineNode);
                        // A node that could not open its file holds the error: nothing is started or awaited.
                        if (null == pipeline.getException()) {
                            // Validation is complete when validateNode notifies any waiting threads. The
                            // pipeline starts under the lock, so the notification cannot come before the wait.
                            synchronized (validateNode) {
                                // Start up the pipeline
                                pipeline.start();
                                validateNode.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        System.err.println("Validation failed: " + e.getLocalizedMessage());
                    } finally {
                        if (null != pipeline) {
                            pipeline.join();
                            Throwable throwable = pipeline.getException();
                            if (null != throwable) {
                                System.err.println("Validation failed: " + throwable.getLocalizedMessage());
                            }
                        }
                        pipeline = (null);
                        pipelineNode = (null);
                        log4jDefaults.clearDefaults();
                    }
                } else {
                    usage();
                    return;
                }
            }
        } else {
            usage();
        }
    }
    
    /**
     * Displays valid command line arguments for an invocation of this utility.
     */
    
    public static void usage() {
        System.out.println();
        System.out.print(System.getProperty("line.separator"));
        System.out.println(BuildInfoConstants.BUILD_INFO_NAME + "Command Line");
        System.out.println(BuildInfo.getFullVersion());
        System.out.println();
        System.out.println("Usage: java " + BuildInfo.class.getName() + " [options]");
        System.out.println("Options:");
        System.out.println("-version\tDisplay version information");
        System.out.flush();
    }
}
