package com.qualabex.java.proxy;

import com.qualabex.wlp.Request;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Java Invocation Proxy Class used for extending the Java classes recognized by the QualaBex™ Java JNI proxy.
 * 
 */

public class JNIInvokeJPC extends JavaProxyClass {
    private Map<String, JavaProxyClient> mClients = Collections.synchronizedMap(new HashMap<String, JavaProxyClient>());

    private class Attach extends JavaProxyMethod {
        private final Class<?> ATTACH_SIG[] = new Class [] {String.class, String.class, String.class, Boolean.class, Long.class, Long.class};

        /**
         * Generic constructor - sets up the method signature.
         * <p>
         * The signature consists of the base class name, the proxy class name, the client instance key, a flag,
         * the JavaVM instance number and the optional top level object instance number.
         */

        public Attach() {
            mSig = ATTACH_SIG;
        }

        /**
         * Applies the operations of this method to the target object.
         * <p>
         * The request parameters are:
         * <ul><li>The first parameter is the base name of the proxy class.</li>
         * <li>The second parameter is the name of the proxy class to load. If it is empty, the name
         *         <code>com.qualabex.proxies.&lt;base name&gt;JPC</code> is used.</li>
         * <li>The third parameter is the key to associate with the client connection.</li>
         * <li>The fifth parameter is the 64-bit JavaVM instance number whose class loader loads the proxy class.</li>
         * <li>The sixth parameter is optional and specifies the 64-bit instance number of an existing top-level
         *         object.</li></ul>
         *
         * <p>If a top level instance number is specified, that instance is used instead of creating a new
         * instance.</p>
         *
         * @param request   The Request instance.
         */

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            ClassLoader classLoader = (null);
            JavaProxyClient client = (null);
            JNIInvokeJPC me = (JNIInvokeJPC) jpc;
            String baseName = (String) request.getParameter(0);
            String name = (String) request.getParameter(1);
            String key = (String) request.getParameter(2);
            long objectId = (Long) request.getParameter(4);
            JavaProxyVM JavaVM = (JavaProxyVM) me.mJavaProxyVM.findObject(objectId);
            long topId = 0;
            JavaProxyClass base = (null);

            // Determine the top level object and add it to the object manager
            Object parmObject = request.getParameter(5);
            if (null != parmObject) {
                topId = (Long) parmObject;
            }
            try {
                if (0 != topId) {
                    // See if the object already exists and return its instance id
                    base = (JavaProxyClass) me.mJavaProxyVM.findObject(topId);
                    if  (null == base) {
                        // The instance is null, so provide an error
                        request.respondWithError(2, "Failed to locate the specified top level object.");
                        return;
                    }
                } else {
                    // Check for the base class then try and load it if necessary.
                    base = callbacks.getClass(baseName);
                    if (null == base) {
                        if (0 == name.length()) {
                            name = "com.qualabex.proxies." + baseName + "JPC";
                        }
                        try {
                            // The class has not been loaded yet so load it.
                            Class<?> clazz = Class.forName(name, true, JavaVM.getClassLoader());
                            // Obtain the constructor taking the JavaVM instance
                            Constructor<?> constructor = clazz.getConstructor(new Class [] {JavaProxyVM.class});
                            if (null != JavaVM.getClassLoader()) {
                                // Set the context class loader during object instantiation.
                                classLoader = Thread.currentThread().getContextClassLoader();
                                Thread.currentThread().setContextClassLoader(JavaVM.getClassLoader());
                            }
                            // Create and add the instance to the list of top level objects
                            base = (JavaProxyClass) constructor.newInstance(new Object [] {JavaVM});
                        } catch (Throwable e) {
                            Throwable ex = e;
                            // Determine if the exception has a cause and use that for more precise details
                            if (null != ex.getCause()) {
                                ex = ex.getCause();
                            }
                            // The exception has occurred, so report it to the user
                            String msg = "  ClassPaths: ";
                            URL[] urls = JavaVM.getClassLoader().getURLs();
                            ClassLoader parentLoader = JavaVM.getClassLoader().getParent();
                            if (null != parentLoader) {
                                URL[] purls = urlsFromClassLoader(JavaVM.getClassLoader().getParent());
                                for (int i = 0; i < purls.length; i++) {
                                    if (0 != i) msg = msg.concat(";");
                                    msg = msg.concat(purls[i].toExternalForm());
                                }
                            }
                            for (int i = 0; i < urls.length; i++) {
                                if (0 != i || null != parentLoader ) msg = msg.concat(";");
                                msg = msg.concat(urls[i].toExternalForm());
                            }
                            msg = msg.concat("\n");
                            StackTraceElement stack[] = ex.getStackTrace();
                            for (int i = 0; i < stack.length; i++) {
                                msg = msg.concat(stack[i].toString() + mEol);
                            }
                            request.respondWithError(2, "Failed to create " + baseName + "(" + name + ") " + ex.getClass().getName() + ":" + ex.getMessage() + msg);
                            base = (null);
                            client = (null);
                            return;
                        } finally {
                            if (null != classLoader) {
                                Thread.currentThread().setContextClassLoader(classLoader);
                            }
                        }
                    }
                }
                if (null != base) {
                    client = new JavaProxyClient(base, callbacks.getHost(), callbacks.getPort(), key, JavaVM.getClassLoader(), callbacks.getMainCallbacks());
                    me.mClients.put(key, client);
                    if (0 == topId) {
                        topId = me.mJavaProxyVM.insertObject(base);
                    }
                    request.respond(new Object [] {Long.valueOf(topId)});
               }
            } catch (Exception ex) {
                if  (null != client) client.close();
                callbacks.sendException(request, mLogger, "Failed to AttachCurrentThread", ex);
                base = (null);
                client = (null);
            }
        }
    } // class Attach
    
    private class Detach extends JavaProxyMethod {
        private final Class<?> DETACH_SIG[] = new Class [] {String.class};
        
        /**
         * Generic constructor - sets up the method signature.
         * <p>
         * This method requires (at a minimum):
         * <ul><li>The instance key of the JNI client.</li>
         * </ul>
         */
        
        public Detach() {
            mSig = DETACH_SIG;
        }
        
        /**
         * Applies the operations of this method to the target object.
         * <p>
         * This method requires (at a minimum):
         * <ul><li>The JNI client instance key.</li></ul>
         *
         * <p>If the specified instance key can be matched with a client, that client is removed and closed.</p>
         *
         * @param request   The Request instance.
         */

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIInvokeJPC me = (JNIInvokeJPC) jpc;
            String key = (String) request.getParameter(0);
            JavaProxyClient client = me.mClients.remove(key);

            if (null != client) {
                client.close();
            }
            request.respond(new Object [] {});      // Respond with no results
        }
    } // class Detach
    
    private class Destroy extends JavaProxyMethod {
        /**
         * Generic constructor.
         */
        
        public Destroy() {
            super();
        }
        
        /**
         * Applies the operations of this method to the target object.
         *
         * @param request   The Request instance.
         */
        
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            callbacks.close();
        }
    } // class Destroy

    private class GetProperties extends JavaProxyMethod {
        private final Class<?> GETPROPERTIES_SIG[] = new Class [] {RowSet.class};

        /**
         * Generic constructor - sets up the method signature.
         * <p>
         * This method requires (at a minimum):
         * <ul><li>A <code>RowSet</code> with system properties to obtain data from.</li></ul>
         *
         * <P>The Row Set is expected to have the following columns (data types not shown):
         * <ol><li>Property name</li>
         *     <li>Property prompt</li></ol>
         */

        public GetProperties() {
            mSig = GETPROPERTIES_SIG;
        }

        /**
         * Applies the operations of this method to the target object.
         * <p>
         * This method requires (at a minimum):
         * <ul><li>A <code>RowSet</code> with system properties to obtain data from.</li></ul>
         *
         * <P>The Row Set is expected to have the following columns (data types not shown):
         * <ol><li>Property name</li>
         *     <li>Property prompt</li></ol>
         * The response holds the Java version as an integer and a RowSet with each prompt followed by its value.
         *
         * @param request   The Request instance.
         */

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            final Class<?> resultTypes[] = new Class<?> [] {String.class, String.class};
            String jreVersion = System.getProperty("java.version");
            RowSet props = (RowSet) request.getParameter(0);
            RowSet result;
            // Allocate one result row per requested property plus one.
            if (null != props) {
                result = WLPBase.newFixedRowSet(props.getRowCount() + 1, resultTypes);
            } else {
                result = WLPBase.newFixedRowSet(1, resultTypes);
            }
            int jre = 0;
            // Parse the version into an integer value to avoid doing anything fancy downstream.
            if (null != jreVersion) {
                // A feature release such as "21" or "21-ea" has no dot: its leading digits are the major version.
                if (0 > jreVersion.indexOf('.')) {
                    jreVersion = jreVersion.replaceAll("[^0-9].*", "") + ".";
                }
                int dotPos = jreVersion.indexOf('.');
                if (0 <= dotPos) {
                    jre = Integer.parseInt(jreVersion.substring(0, dotPos)) * 100;
                    int start = dotPos + 1;
                    dotPos = jreVersion.substring(start).indexOf('.');
                    if (0 <= dotPos) {
                        jre = jre + Integer.parseInt(jreVersion.substring(start, dotPos + start));
                    }
                }
            }
            // Fill in the remaining property fields that are available
            if (null != props) {
                for (int i = 0; i < props.getRowCount(); i++) {
                    String propName = (String) props.getObject(i, 0);
                    String propPrompt = (String) props.getObject(i, 1);
                    String propValue = System.getProperty(propName, "UNKNOWN");
                    result.setObject(i, 0, propPrompt);
                    result.setObject(i, 1, propValue);
                }
            }
            request.respond(new Object [] {Integer.valueOf(jre), result});
        }
    } // class GetProperties
    
    private class GetVersion extends JavaProxyMethod {
        private final Class<?> GETVERSION_SIG[] = new Class [] {};

        /**
         * Generic constructor - sets up the method signature.
         * <p>
         * This method takes no arguments.</p>
         */

        public GetVersion() {
            mSig = GETVERSION_SIG;
        }

        /**
         * Applies the operations of this method to the target object.
         * <p>
         * This method does not take any arguments.</p>
         *
         * @param request   The Request instance.
         */

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            String jniProxyVersion;
            RowSet rowSet;
            final Class<?> columnTypes[] = new Class<?> [] {String.class, String.class};
            
            jniProxyVersion = BuildInfo.getFullVersion();
            rowSet = WLPBase.newFixedRowSet(1, columnTypes);
            rowSet.setObject(0, 0, "Proxy");
            rowSet.setObject(0, 1, jniProxyVersion);
            
            request.respond(new Object [] {rowSet});
        }
    } // class GetVersion
    
    private class JavaVMCreate extends JavaProxyMethod {
        private final Class<?> JAVAVMCREATE_SIG[] = new Class [] {RowSet.class, Long.class};

        /**
         * Generic constructor - sets up the method signature.
         * <p>
         * This method requires (at a minimum):
         * <ul><li>Additional class paths to add before the java class path</li>
         * <li>The 64-bit identifier of the base class loader</li></ul>
         */

        public JavaVMCreate() {
            mSig = JAVAVMCREATE_SIG;
        }

        /**
         * Applies the operations of this method to the target object.
         * <p>
         * This method requires (at a minimum):
         * <ul><li>Additional class paths to add before the java class path</li>
         * <li>The 64-bit identifier of the base class loader</li></ul>
         *
         * @param request   The Request instance.
         */

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIInvokeJPC me = (JNIInvokeJPC) jpc;
            RowSet paths = (RowSet) request.getParameter(0);
            long objectId;
            Object baseId = request.getParameter(1);
            JavaProxyVM baseJavaVM;

            try {
                // 1. Lookup the base instance if its instance is specified
                if  (null != baseId) {
                    objectId = ((Long) baseId).longValue();
                    baseJavaVM = (JavaProxyVM) me.mJavaProxyVM.findObject(objectId);
                    if (null == baseJavaVM) {
                        request.respondWithError(2, "The specified base instance does not exist.");
                        return;
                    }
                } else {
                    baseJavaVM = (null);
                }

                // 2. Create a new proxyJavaVM instance
                JavaProxyVM javaVM = new JavaProxyVM(baseJavaVM, paths);

                // 3. Store the new proxyJavaVM instance
                objectId = me.mJavaProxyVM.insertObject(javaVM);

                // 4. Build the class path string reported back to the caller
                String classPath = "";
                String separator = System.getProperty("path.separator");
                URL[] urls;

                // 4.1 Traverse the class paths stored in the new loader
                URLClassLoader loader = javaVM.getClassLoader();
                urls = loader.getURLs();

                if (null != loader.getParent()) {
                    // 4.2 - Traverse the class paths of the parent loader first
                    URL[] parUrls = urlsFromClassLoader(loader.getParent());
                    for (int i = 0; i < parUrls.length; i++) {
                        if (0 != i) classPath = classPath.concat(separator);
                        // 4.3 - Format the class paths
                        String path = parUrls[i].getFile();

                        if (separator.equals(";")) {
                            if ('/' == path.codePointAt(0)) {
                                path = path.substring(1);
                            }
                            path = path.replace('/','\\');
                        }
                        // 4.4 - Decode the path to insure that special characters (e.g. spaces) are returned
                        try {
                            path = URLDecoder.decode(path,"UTF-8");
                        } catch(UnsupportedEncodingException e) {
                            // Ignore this exception
                        }
                        classPath = classPath.concat(path);
                    }
            
                }
                for (int i = 0; i < urls.length; i++) {
                    if (0 != classPath.length()) classPath = classPath.concat(separator);
                    // 4.3 - Format the class paths
                    String path = urls[i].getFile();

                    if (separator.equals(";")) {
                        if ('/' == path.codePointAt(0)) {
                            path = path.substring(1);
                        }
                        path = path.replace('/','\\');
                    }
                    // 4.4 - Decode the path to insure that special characters (e.g. spaces) are returned
                    try {
                        path = URLDecoder.decode(path,"UTF-8");
                    } catch(UnsupportedEncodingException e) {
                        // Ignore this exception
                    }
           
                    classPath = classPath.concat(path);
                }
                // 5. Respond to the call
                request.respond(new Object[] {Long.valueOf(objectId), classPath});
            } catch (MalformedURLException ex) {
                request.respondWithError(2, "The specified class path contains an invalid path (" + ex.getMessage() + ")");
            }
        }
    } // class JavaVMCreate
    
    private class JavaVMDestroy extends JavaProxyMethod {
        private final Class<?> JAVAVMDESTROY_SIG[] = new Class [] {Long.class};
        
        /**
         * Generic constructor - sets up the method signature.
         * <p>
         * This method requires (at a minimum):
         * <ul><li>The instance number for the JavaVM object to destroy.</li></ul>
         */

        public JavaVMDestroy() {
            mSig = JAVAVMDESTROY_SIG;
        }

        /**
         * Applies the operations of this method to the target object.
         * <p>
         * This method requires (at a minimum):
         * <ul><li>The instance number for the JavaVM object to destroy.</li></ul>
         *
         * <p>If the specified instance number can be found, the JavaVM instance will be destroyed.</p>
         *
         * @param request   The Request instance.
         */

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIInvokeJPC me = (JNIInvokeJPC) jpc;
            long objectId = (Long) request.getParameter(0);
            JavaProxyVM javaProxyVM = (JavaProxyVM) me.mJavaProxyVM.removeObject(objectId);

            if (null != javaProxyVM) {
                javaProxyVM.clear();
            }
            // Respond with no results
            request.respond(new Object [] {});
        }
    } // class JavaVMDestroy
    
    private class Loggers extends JavaProxyMethod {
        private final Class<?> LOGGERS_SIG[] = new Class [] {RowSet.class};

        /**
         * Generic constructor - sets up the method signature.
         * <p>
         * This method requires (at a minimum):
         * <ul><li>A loggers RowSet.</li></ul>
         */

        public Loggers() {
            mSig = LOGGERS_SIG;
        }

        /**
         * Applies the operations of this method to the target object.
         * <p>
         * This method requires (at a minimum):
         * <ul><li>A loggers RowSet.</li></ul>
         *
         * This method will provide the loggers RowSet contents to the configureLoggers implementation specific to the
         * host providing the JNI service.
         *
         * @param request   The Request instance.
         */

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            RowSet loggers = (RowSet) request.getParameter(0);
            if (null != loggers) {
                callbacks.getMainCallbacks().configureLoggers(loggers);
            }
            // Respond with no results
            request.respond(new Object [] {});
        }
    } // class Loggers
    
    private static URL[] urlsFromClassLoader(ClassLoader classLoader) {
        if (classLoader instanceof URLClassLoader) {
            return ((URLClassLoader) classLoader).getURLs();
        }

        return Stream.of(ManagementFactory.getRuntimeMXBean().getClassPath().split(File.pathSeparator))
                .map(JNIInvokeJPC::toURL)
                .toArray(URL[]::new);
    }
    
    private static URL toURL(String classPathEntry) {
        try {
            return new File(classPathEntry).toURI().toURL();
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("URL could not be created from '" + classPathEntry + "'", ex);
        }
    }
    
    public JNIInvokeJPC(JavaProxyVM JavaVM) {
        super(JavaVM);
        
        insert("Attach", new Attach());
        insert("Detach", new Detach());
        insert("Destroy", new Destroy());
        insert("GetProperties", new GetProperties());
        insert("GetVersion", new GetVersion());
        insert("JavaVMCreate", new JavaVMCreate());
        insert("JavaVMDestroy", new JavaVMDestroy());
        insert("Loggers", new Loggers());
    }
}
