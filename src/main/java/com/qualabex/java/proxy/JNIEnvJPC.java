package com.qualabex.java.proxy;

import com.qualabex.wlp.Octet;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class JNIEnvJPC extends JavaProxyClass {

    //**************************************************************************
    //  P R I V A T E   M E T H O D S
    //**************************************************************************

    //
    // Method:
    //    convertArrayToRowSet
    //
    //  Converts the specified array to a RowSet object.
    //
    //  Inputs:
    //    value - the array to convert, of objects or of a primitive type
    //    callbacks - the client callbacks
    //
    //  Returns:
    //    A RowSet containing the array data. In the case of an array of objects
    //    the cell would contain the object identifier.
    //
    private RowSet convertArrayToRowSet(Object value, JavaProxyClientCallbacks callbacks) {
        Class<?>[] columnType = new Class<?>[1];
        RowSet ret;
        int rows;

        // Array.get boxes the elements of a primitive array such as int[]
        Object[] array = (null != value) ? new Object[Array.getLength(value)] : null;
        for (int i = 0; null != array && i < array.length; i++)
            array[i] = Array.get(value, i);

        if (null != array && 0 != (rows = array.length)) {
            // A boxed primitive (Integer, Double, ...) unwraps to a primitive type
            if (MethodType.methodType(array[0].getClass()).unwrap().returnType().isPrimitive()) {
                // Primitive data type within the array
                columnType[0] = array[0].getClass();
                ret = WLPBase.newFixedRowSet(rows, columnType);
                for (int i = 0; i < rows; i++) {
                    ret.setObject(i, 0, array[i]);
                }
            } else if (array[0].getClass().equals(String.class)) {
                // String data type within the array
                columnType[0] = String.class;
                ret = WLPBase.newFixedRowSet(rows, columnType);
                for (int i = 0; i < rows; i++) {
                    ret.setObject(i, 0, array[i]);
                }
            } else {
                // A case where we have to convert objects to numeric identifiers
                // for insertion into the RowSet
                columnType[0] = Long.class;
                ret = WLPBase.newFixedRowSet(rows, columnType);
                for (int i = 0; i < rows; i++) {
                    long objectId = mJavaProxyVM.insertObject(array[i]);
                    ret.setObject(i, 0, Long.valueOf(objectId));
                }
            }
        } else {
            ret = null;
        }

        return(ret);
    }
    
    //
    // Method:
    //    convertRowSetToArray
    //
    //  Converts the specified RowSet to an array of Objects.
    //
    //  Inputs:
    //    type - the single character JNI type code of the data found in
    //           the rowset
    //    rowSet - the RowSet to convert
    //    callbacks - the client callbacks
    //
    //  Returns:
    //   An array of Objects
    //
    private Object[] convertRowSetToArray(char type, RowSet rowSet, JavaProxyClientCallbacks callbacks) {
        Object[] ret;
        int rows;

        if (null != rowSet && 0 != (rows = rowSet.getRowCount())) {
            if ('L' == type) {
                Class<?> objectType = rowSet.getColumnType(0);
                if (Long.class == objectType) {
                    ret = new Object[rows];
                    for (int i = 0; i < rows; i++) {
                        long objectId = ((Long)rowSet.getObject(i, 0)).longValue();
                        if (0L != objectId)
                            ret[i] = mJavaProxyVM.findObject(objectId);
                        else
                            ret[i] = null;
                    }
                } else {
                    ret = new String[rows];
                    for (int i = 0; i < rows; i++)
                        ret[i] = (String)rowSet.getObject(i, 0);
                }
            } else {
                Class<?> clazz;
                if ('Z' == type) {
                    ret = new Boolean[rows];
                    clazz = Boolean.class;
                } else if ('B' == type) {
                    ret = new Byte[rows];
                    clazz = Byte.class;
                } else if ('C' == type) {
                    ret = new Character[rows];
                    clazz = Character.class;
                } else if ('S' == type) {
                    ret = new Short[rows];
                    clazz = Short.class;
                } else if ('I' == type) {
                    ret = new Integer[rows];
                    clazz = Integer.class;
                } else if ('J' == type) {
                    ret = new Long[rows];
                    clazz = Long.class;
                } else if ('F' == type) {
                    ret = new Float[rows];
                    clazz = Float.class;
                } else {
                    ret = new Double[rows];
                    clazz = Double.class;
                }
                for (int i = 0; i < rows; i++)
                    ret[i] = clazz.cast(rowSet.getObject(i, 0));
            }
        } else {
            ret = null;
        }

        return(ret);
    }

    /**
     *
     * Extracts the arguments to the Java method being called.
     *
     * @param  argCt - argument count
     * @param  args - RowSet with arguments to extract
     * @param callbacks - object with callback methods
     *
     * @return An array of the arguments or null
     *
     */
    private Object[] getArgumentsAsObjects(int argCt, RowSet args, JavaProxyClientCallbacks callbacks) {
        short arrayTypeTemp;
        Object[] ret;
        int index;
        int rows = args.getRowCount();
        char parm;
        short temp;

        try {
            if (0 != rows) {
                // We have something to put into the array
                ret = new Object[argCt];
                index = 0;
                rows = args.getColumnCount();
                for (int i = 0; i < rows; i++) {
                    // Watch for too many arguments being passed off
                    if (index >= argCt) {
                        throw(new IllegalArgumentException("Too many arguments specified"));
                    }

                    temp = (Short)args.getObject(0, i++);
                    parm = (char)temp;
                    if ('V' == parm) {
                        ret = null;
                        break;
                    } else if ('Z' == parm) {
                        ret[index] = (Boolean)args.getObject(0, i);
                    } else if ('B' == parm) {
                        ret[index] = (Byte)args.getObject(0, i);
                    } else if ('C' == parm) {
                        ret[index] = (Character)args.getObject(0, i);
                    } else if ('S' == parm) {
                        ret[index] = (Short)args.getObject(0, i);
                    } else if ('I' == parm) {
                        ret[index] = (Integer)args.getObject(0, i);
                    } else if ('J' == parm) {
                        ret[index] = (Long)args.getObject(0, i);
                    } else if ('F' == parm) {
                        ret[index] = (Float)args.getObject(0, i);
                    } else if ('D' == parm) {
                        ret[index] = (Double)args.getObject(0, i);
                    } else if ('[' == parm) {
                        arrayTypeTemp = (Short)args.getObject(0, i++);
                        parm = (char)arrayTypeTemp;
                        RowSet rowSet = (RowSet)args.getObject(0, i);
                        ret[index] = convertRowSetToArray(parm, rowSet, callbacks);
                    } else {
                        Class<?> objectType = args.getColumnType(i);
                        if (Long.class == objectType) {
                            long objectId = ((Long)args.getObject(0, i)).longValue();
                            if (0L != objectId)
                                ret[index] = mJavaProxyVM.findObject(objectId);
                            else
                                ret[index] = null;
                        } else
                            ret[index] = (String)args.getObject(0, i);
                    }

                    // Each type/value column pair consumes one argument
                    index++;
                }
            } else {
                ret = null;
            }
        } catch(Exception ex) {
            mLogger.error("getArgumentsAsObjects had exception '{}'", ex.getMessage());
            throw ex;
        }

        return(ret);
    }

    //
    // Method:
    //    throwException
    //
    //  Throws an exception up to the client
    //
    //  Inputs:
    //    request - the request that contained the offending Java method call
    //    throwable - the Throwable that needs to be thrown up to the client (or
    //                a cause of the original Throwable)
    //
    //  Throws:
    //    Nothing
    //
    private void throwException(Request request, Throwable throwable, JavaProxyClientCallbacks callbacks) {
        Class<?>[] columnTypes = new Class<?>[] { String.class };
        Request throwIt;
        long classId;

        // Pass back a Throw() request to the client so that Java can do it's thing
        // on the client in response to the Java proxy throwing an exception
        throwIt = request.createRequest(mClassName, "Throw");
        classId = mJavaProxyVM.insertObject(throwable.getClass());
        throwIt.addParameter(classId);
        throwIt.addParameter(throwable.getClass().getName());
        throwIt.addParameter(throwable.getMessage());

        // Build a RowSet with the stack trace
        StackTraceElement[] stack = throwable.getStackTrace();
        RowSet traceback = WLPBase.newFixedRowSet(stack.length, columnTypes);
        for (int i = 0; i < stack.length; i++)
            traceback.setObject(i, 0, stack[i].toString());
        throwIt.addParameter(traceback);

        // Send the request to the client
        try { callbacks.sendRequest(throwIt); } catch(Throwable ignore) { }

        // Still respond to the 'request' to keep client code from blocking
        request.respondWithError(Constants.DFJNI_EC_EXCEPTION_RAISED, "Exception was raised");
    }

    //**************************************************************************
    //  P R I V A T E   I N N E R   C L A S S E S
    //**************************************************************************

    //
    // Class:
    //    CallMethod
    //
    //  Calls a Java method.
    //
    //  Inputs (from client):
    //    clazz - java class object identifier
    //    obj - java object identifier
    //    method - java method identifier
    //    retType - null indicates void return type, but otherwise, this is the
    //              single character JNI data type
    //    count - number of arguments (could be 0)
    //    arguments - RowSet with a type code column followed by a value column
    //                for each argument
    //
    //  Outputs (to client):
    //    If the type of the result is void (retType being null in the method call),
    //    then no results are returned at all.
    //    Otherwise:
    //      result - the same type as presented in the inputs
    //
    private class CallMethod extends JavaProxyMethod {
        private final Class<?>[] CALLMETHOD_SIG = new Class<?>[] { Long.class, Long.class, Long.class, Short.class, Integer.class, RowSet.class };

        public CallMethod() {
            mSig = CALLMETHOD_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIEnvJPC me = (JNIEnvJPC)jpc;
            Class<?> clazz = null;
            Object[] callargs = null;
            Object obj = null;
            Object result;
            int count;

            try {
                // Get class object, if any
                if (null != request.getParameter(0)) {
                    long classId = ((Long)request.getParameter(0)).longValue();
                    clazz = (Class<?>)me.mJavaProxyVM.findObject(classId);
                    if (null == clazz) {
                        request.respondWithError(3,
                                                "The Java class identified by identifier '" + classId + "' is unknown.");
                        return;
                    }
                }

                // Get object, if any
                if (null != request.getParameter(1)) {
                    // Get the previously created object
                    long objectId = ((Long)request.getParameter(1)).longValue();
                    obj = me.mJavaProxyVM.findObject(objectId);
                    if (null == obj) {
                        request.respondWithError(3,
                                "The Java object identified by identifier '" + objectId + "' is unknown.");
                        return;
                    }
                }

                // Setup for method invocation
                long methodID = ((Long)request.getParameter(2)).longValue();
                Method method = (Method)me.mJavaProxyVM.findObject(methodID);

                // Get return type
                char retType;
                if (null != request.getParameter(3)) {
                    short temp = ((Short)request.getParameter(3)).shortValue();
                    retType = (char)temp;
                } else
                    retType = 'V';

                // Get method arguments, if any
                if (null != request.getParameter(4)) {
                    // Get argument count
                    count = ((Integer)request.getParameter(4)).intValue();
                    if (0 < count) {
                        // Get possible arguments to pass in
                        RowSet args = (RowSet)request.getParameter(5);
                        callargs = me.getArgumentsAsObjects(count, args, callbacks);
                    }
                }
                
                // We can now invoke the Java method
                result = method.invoke(obj, callargs);

                // Send back the results
                Response response = request.createResponse();
                if ('Z' == retType)
                    response.addParameter((Boolean)result);
                else if ('B' == retType)
                    response.addParameter(new Octet((Byte)result));
                else if ('C' == retType)
                    response.addParameter((short)((Character)result).charValue());
                else if ('S' == retType)
                    response.addParameter((Short)result);
                else if ('I' == retType)
                    response.addParameter((Integer)result);
                else if ('J' == retType)
                    response.addParameter((Long)result);
                else if ('F' == retType) {
                    float f = ((Float)result).floatValue();
                    response.addParameter(f);
                } else if ('D' == retType)
                    response.addParameter((Double)result);
                else if ('[' == retType)
                    response.addParameter(me.convertArrayToRowSet(result, callbacks));
                else if ('L' == retType) {
                    if (null == result)
                        response.addParameter((Long)null);
                    else if (result.getClass().equals(String.class))
                        response.addParameter((String)result);
                    else {
                        // Insert the object and pass that back in the response
                        long objectId = me.mJavaProxyVM.insertObject(result);
                        response.addParameter(objectId);
                    }
                }

                request.respond(response);
            } catch(Throwable throwable) {
                Throwable ex = throwable.getCause();
                if (null == ex)
                    ex = throwable;
                me.throwException(request, ex, callbacks);
            }
        }
    };

    //
    // Class:
    //    Close
    //
    //  Closes the channel.
    //
    private class Close extends JavaProxyMethod {
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            // Close the client
            callbacks.close();
        }
    };

    //
    // Class:
    //    DeleteRef
    //
    //  Deletes a reference.
    //
    //  Inputs (from client):
    //    object - java object
    //
    //  Outputs (to client):
    //    none
    //
    private class DeleteRef extends JavaProxyMethod {
        private final Class<?>[] DELETEREF_SIG = new Class<?>[] { Long.class };

        public DeleteRef() {
            mSig = DELETEREF_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIEnvJPC me = (JNIEnvJPC)jpc;

            // Get object to delete
            long objectId = ((Long)request.getParameter(0)).longValue();
            me.mJavaProxyVM.removeObject(objectId);

            // Send back an empty response
            request.respond(new Object[0]);
        }
    }

    //
    // Class:
    //    FindClass
    //
    //  Inserts a Java class.
    //
    //  Inputs (from client):
    //    clazzName - Java-esque class name
    //
    //  Outputs (to client):
    //    object - java object
    //
    private class FindClass extends JavaProxyMethod {
        private final Class<?>[] FINDCLASS_SIG = new Class<?>[] { String.class };
        
        public FindClass() {
            mSig = FINDCLASS_SIG;
        }
        
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIEnvJPC me = (JNIEnvJPC)jpc;
            String className;
            Class<?> clazz;

            try {
                // Get the class name that the client wants us to load and convert
                // to Java-esque format
                className = (String)request.getParameter(0);
                className = className.replace('/', '.');

                // Get the identifier for the class
                clazz = Class.forName(className);
                long objectId = me.mJavaProxyVM.insertObject(clazz);

                // Send back the identifier of the desired class
                request.respond(new Object[] { Long.valueOf(objectId) });
            } catch(ClassNotFoundException ex) {
                me.throwException(request, ex, callbacks);
            }
        }
    }

    //
    // Class:
    //    GetField
    //
    //  Gets the value of a field.
    //
    //  Inputs (from client):
    //    clazz - java class object identifier
    //    object - java object identifier
    //    fieldID - identifier of the field object
    //    retType - the single character JNI type of the data
    //              that needs to be returned on the 'Request'
    //
    //  Outputs (to client):
    //    result - the same type as presented in the inputs
    //
    private class GetField extends JavaProxyMethod {
        private final Class<?>[] GETFIELD_SIG = new Class<?>[] { Long.class, Long.class, Long.class, Short.class };

        public GetField() {
            mSig = GETFIELD_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIEnvJPC me = (JNIEnvJPC)jpc;
            Class<?> clazz = null;
            Object obj = null;
            Field field;

            try {
                // Get class object, if any
                if (null != request.getParameter(0)) {
                    long classId = ((Long)request.getParameter(0)).longValue();
                    clazz = (Class<?>)me.mJavaProxyVM.findObject(classId);
                    if (null == clazz) {
                        request.respondWithError(3,
                                                "The Java class identified by identifier '" + classId + "' is unknown.");
                        return;
                    }
                }

                // Get object, if any
                if (null != request.getParameter(1)) {
                    // Get the previously created object
                    long objectId = ((Long)request.getParameter(1)).longValue();
                    obj = me.mJavaProxyVM.findObject(objectId);
                    if (null == obj) {
                        request.respondWithError(3,
                                                "The Java object identified by identifier '" + objectId + "' is unknown.");
                        return;
                    }
                } else
                    obj = clazz;

                // Get the previously created field
                long fieldID = ((Long)request.getParameter(2)).longValue();
                field = (Field)me.mJavaProxyVM.findObject(fieldID);

                // Get return type
                char retType = 'V';
                if (null != request.getParameter(3)) {
                    short temp = ((Short)request.getParameter(3)).shortValue();
                    retType = (char)temp;
                }

                // Send back the specified field
                Response response = request.createResponse();
                if ('Z' == retType)
                    response.addParameter(field.getBoolean(obj));
                else if ('B' == retType)
                    response.addParameter(new Octet(field.getByte(obj)));
                else if ('C' == retType)
                    response.addParameter((short)field.getChar(obj));
                else if ('S' == retType)
                    response.addParameter(field.getShort(obj));
                else if ('I' == retType)
                    response.addParameter(field.getInt(obj));
                else if ('J' == retType)
                    response.addParameter(field.getLong(obj));
                else if ('F' == retType) {
                    float f = field.getFloat(obj);
                    response.addParameter(f);
                } else if ('D' == retType)
                    response.addParameter(field.getDouble(obj));
                else if ('[' == retType)
                    response.addParameter(me.convertArrayToRowSet(field.get(obj), callbacks));
                else if ('L' == retType) {
                    Object value = field.get(obj);
                    if (null == value)
                        response.addParameter((Long)null);
                    else if (value instanceof String)
                        response.addParameter((String)value);
                    else {
                        // Insert the object and pass that back in the response
                        long objectId = me.mJavaProxyVM.insertObject(value);
                        response.addParameter(objectId);
                    }
                }
                request.respond(response);
            } catch(Exception ex) {
                me.throwException(request, ex, callbacks);
            }
        }
    }

    //
    // Class:
    //    GetFieldID
    //
    //  Gets the field identifier.
    //
    //  Inputs (from client):
    //    clazz - java class object identifier
    //    fieldName - Name of field to locate
    //
    //  Outputs (to client):
    //    object - identifier
    //
    private class GetFieldID extends JavaProxyMethod {
        private final Class<?>[] GETFIELDID_SIG = new Class<?>[] { Long.class, String.class };

        public GetFieldID() {
            mSig = GETFIELDID_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIEnvJPC me = (JNIEnvJPC)jpc;
            String fieldName;
            Field field;

            try {
                // Get previously obtained or created class
                long objectId = ((Long)request.getParameter(0)).longValue();
                Class<?> clazz = (Class<?>)me.mJavaProxyVM.findObject(objectId);
                if (null == clazz) {
                    request.respondWithError(3,
                                            "The Java class identified by identifier '" + objectId + "' is unknown.");
                    return;
                }

                // Get the field name that the client wants us to locate
                fieldName = (String)request.getParameter(1);

                // Find the field and assign a identifier for it
                field = clazz.getField(fieldName);
                objectId = me.mJavaProxyVM.insertObject(field);
                request.respond(new Object[] { Long.valueOf(objectId) });
            } catch(NoSuchFieldException ex) {
                me.throwException(request, ex, callbacks);
            }
        }
    }

    //
    // Class:
    //    GetMethodID
    //
    //  Gets the method identifier.
    //
    //  Inputs (from client):
    //    clazz - java class object identifier
    //    methodName - Name of method to locate
    //    signature - RowSet containing the parameter types
    //
    //  Outputs (to client):
    //    boolean - false is this is a method, true if we're dealing with a constructor
    //    object - method or constructor identifier
    //
    private class GetMethodID extends JavaProxyMethod {
        private final Class<?>[] GETMETHODID_SIG = new Class<?>[] { Long.class, String.class, RowSet.class };

        public GetMethodID() {
            mSig = GETMETHODID_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIEnvJPC me = (JNIEnvJPC)jpc;
            String methodName;
            Constructor<?> constructor;
            Class<?>[] parameters;
            RowSet signature;
            Method method;
            long objectId;
            
            try {
                // Get previously obtained or created class and create identifier
                objectId = ((Long)request.getParameter(0)).longValue();
                Class<?> clazz = (Class<?>)me.mJavaProxyVM.findObject(objectId);
                if (null == clazz) {
                    request.respondWithError(3,
                                            "The Java class identified by identifier '" + objectId + "' is unknown.");
                    return;
                }

                // Get the method name that the client wants us to locate
                methodName = (String)request.getParameter(1);

                // Get the signature for the parameters expected
                signature = (RowSet)request.getParameter(2);
                int sigL = signature.getRowCount();
                parameters = new Class<?>[sigL - 1];

                // Determine the parameters by processing the signature
                for (int i = 0; i < sigL - 1; i++) {
                    String parm = (String)signature.getObject(i, 0);
                    if (null == parm || 0 == parm.length()) {
                        parameters = null;
                        break;
                    }

                    // Check for array type
                    boolean isArray;
                    if ('[' == parm.charAt(0)) {
                        isArray = true;
                        parm = parm.substring(1);
                    } else
                        isArray = false;

                    // Determine type of parameter
                    if (parm.equals("Z")) {
                        if (isArray)
                            parameters[i] = boolean[].class;
                        else
                            parameters[i] = boolean.class;
                    } else if (parm.equals("B")) {
                        if (isArray)
                            parameters[i] = byte[].class;
                        else
                            parameters[i] = byte.class;
                    } else if (parm.equals("C")) {
                        if (isArray)
                            parameters[i] = char[].class;
                        else
                            parameters[i] = char.class;
                    } else if (parm.equals("S")) {
                        if (isArray)
                            parameters[i] = short[].class;
                        else
                            parameters[i] = short.class;
                    } else if (parm.equals("I")) {
                        if (isArray)
                            parameters[i] = int[].class;
                        else
                            parameters[i] = int.class;
                    } else if (parm.equals("J")) {
                        if (isArray)
                            parameters[i] = long[].class;
                        else
                            parameters[i] = long.class;
                    } else if (parm.equals("F")) {
                        if (isArray)
                            parameters[i] = float[].class;
                        else
                            parameters[i] = float.class;
                    } else if (parm.equals("D")) {
                        if (isArray)
                            parameters[i] = double[].class;
                        else
                            parameters[i] = double.class;
                    } else {
                        // Convert class name
                        parm = parm.substring(1);
                        parm = parm.replace('/', '.');
                        try {
                            if (isArray)
                                parameters[i] = Class.forName(parm).arrayType();
                            else
                                parameters[i] = Class.forName(parm);
                        } catch(ClassNotFoundException ex) {
                            me.throwException(request, ex, callbacks);
                            return;
                        }
                    }
                }

                // Prepare the response
                Response response = request.createResponse();

                // Find the method, create an identifier for it and put the result
                // into the response
                if (methodName.equals("<init>") || methodName.equals("<clinit>")) {
                    // This is more like a constructor than it is a normal method
                    constructor = clazz.getConstructor(parameters);
                    objectId = me.mJavaProxyVM.insertObject(constructor);
                    response.addParameter(true);
                } else {
                    method = clazz.getMethod(methodName, parameters);
                    objectId = me.mJavaProxyVM.insertObject(method);
                    response.addParameter(false);
                }
                response.addParameter(objectId);
                request.respond(response);
            } catch(NoSuchMethodException ex) {
                me.throwException(request, ex, callbacks);
            }
        }
    }

    //
    // Class:
    //    GetSuperClass
    //
    //  Gets the superclass for the specified class.
    //
    //  Inputs (from client):
    //    clazz - java class object identifier
    //
    //  Outputs (to client):
    //    clazz - supertype class object identifier or null for first class
    //    className - name of the class or null for no class
    //
    private class GetSuperClass extends JavaProxyMethod {
        private final Class<?>[] GETSUPERCLASS_SIG = new Class<?>[] { Long.class };

        public GetSuperClass() {
            mSig = GETSUPERCLASS_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIEnvJPC me = (JNIEnvJPC)jpc;
            String superName;
            Class<?> superClass;

            try {
                // Get previously obtained or created class and create identifier
                long objectId = ((Long)request.getParameter(0)).longValue();
                Class<?> clazz = (Class<?>)me.mJavaProxyVM.findObject(objectId);
                if (null == clazz) {
                    request.respondWithError(3,
                            "The Java class identified by identifier '" + objectId + "' is unknown.");
                    return;
                }

                // Get the superclass
                superClass = clazz.getSuperclass();

                // Do our best to send back a sensible response to the client
                Response response = request.createResponse();
                if (null == superClass) {
                    response.addParameter((Long)null);
                    response.addParameter((String)null);
                } else {
                    objectId = me.mJavaProxyVM.insertObject(superClass);
                    response.addParameter(Long.valueOf(objectId));
                    superName = superClass.getName().replace('.', '/');
                    response.addParameter(superName);
                }
                request.respond(response);
            } catch(Exception ex) {
                me.throwException(request, ex, callbacks);
            }
        }
    }

    //
    // Class:
    //    IsAssignableFrom
    //
    //  Determines whether one class is assignable from another. Note that the
    //  assignability relationship is the same as the isAssignableFrom method of
    //  java.lang.Class.
    //
    //  Inputs (from client):
    //    clazz1 - java class object identifier
    //    clazz2 - java class object identifier
    //
    //  Outputs (to client):
    //    true if either clazz1 and clazz2 refer to the same Java class, or the
    //    Java class represented by clazz1 is a superclass, or superinterface,
    //    of the Java class represented by clazz2. false is clazz1 is not the
    //    same as or a superclass/superinterface of clazz2.
    //
    private class IsAssignableFrom extends JavaProxyMethod {
        private final Class<?>[] ISASSIGNABLEFROM_SIG = new Class<?>[] { Long.class, Long.class };

        public IsAssignableFrom() {
            mSig = ISASSIGNABLEFROM_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIEnvJPC me = (JNIEnvJPC)jpc;
            Class<?> clazz1;
            Class<?> clazz2;
            Object classId;

            try {
                // Get class object, if any
                if (null != (classId = request.getParameter(0))) {
                    clazz1 = (Class<?>)me.mJavaProxyVM.findObject(((Long)classId).longValue());
                } else
                    clazz1 = null;
                if (null == clazz1) {
                    request.respondWithError(3,
                                            "The Java class identified by identifier '" + classId + "' is unknown.");
                    return;
                }

                // Get class object, if any
                if (null != (classId = request.getParameter(1))) {
                    clazz2 = (Class<?>)me.mJavaProxyVM.findObject(((Long)classId).longValue());
                } else
                    clazz2 = null;
                if (null == clazz2) {
                    request.respondWithError(3,
                                            "The Java class identified by identifier '" + classId + "' is unknown.");
                    return;
                }

                // Send back results
                request.respond(new Object[] { Boolean.valueOf(clazz1.isAssignableFrom(clazz2)) });
            } catch(Exception ex) {
                me.throwException(request, ex, callbacks);
            }
        }
    }

    //
    // Class:
    //    NewObject
    //
    //  Instantiates a Java object from a JNI class identifier.
    //
    //  Inputs (from client):
    //    clazz - java class object identifier
    //    constructor - java constructor object identifier (could be null)
    //    count - argument count for the constructor (could be none)
    //    arguments - RowSet containing the arguments to pass
    //
    //  Outputs (to client):
    //    object - java object
    //
    private class NewObject extends JavaProxyMethod {
        private final Class<?>[] NEWOBJECT_SIG = new Class<?>[] { Long.class, Long.class, Integer.class, RowSet.class };

        public NewObject() {
            mSig = NEWOBJECT_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIEnvJPC me = (JNIEnvJPC)jpc;
            Constructor<?> constructor = null;
            Object[] initargs = null;
            Object obj;
            RowSet args;
            int argCt;

            try {
                // Get class object, if any
                long classId = ((Long)request.getParameter(0)).longValue();
                Class<?> clazz = (Class<?>)me.mJavaProxyVM.findObject(classId);
                if (null == clazz) {
                    request.respondWithError(3,
                                            "The Java class identified by identifier '" + classId + "' is unknown.");
                    return;
                }

                // Get constructor identifier, if any
                if (null != request.getParameter(1)) {
                    long methodID = ((Long)request.getParameter(1)).longValue();
                    constructor = (Constructor<?>)me.mJavaProxyVM.findObject(methodID);
                    argCt = ((Integer)request.getParameter(2)).intValue();
                    if (0 < argCt) {
                        args = (RowSet)request.getParameter(3);
                        initargs = getArgumentsAsObjects(argCt, args, callbacks);
                    }
                }

                // Instantiate the object
                if (null != constructor)
                    obj = constructor.newInstance(initargs);
                else
                    obj = clazz.newInstance();

                // Send back the newly created object
                long objectId = me.mJavaProxyVM.insertObject(obj);
                request.respond(new Object[] { Long.valueOf(objectId) });
            } catch(Exception ex) {
                me.throwException(request, ex, callbacks);
            }
        }
    }

    //
    // Class:
    //    SetField
    //
    //  Sets the value of a field.
    //
    //  Inputs (from client):
    //    clazz - java class object identifier
    //    object - java object identifier
    //    fieldID - identifier of the field object
    //    valueType - single character JNI type code
    //                indicating the type of data in 'value'
    //    value - RowSet with data value to set
    //
    //  Outputs (to client):
    //    none
    //
    private class SetField extends JavaProxyMethod {
        private final Class<?>[] SETFIELD_SIG = new Class<?>[] { Long.class, Long.class, Long.class, Short.class, RowSet.class };

        public SetField() {
            mSig = SETFIELD_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIEnvJPC me = (JNIEnvJPC)jpc;
            Class<?> clazz = null;
            Object obj = null;
            Field field;

            try {
                // Get class object, if any
                if (null != request.getParameter(0)) {
                    long classId = ((Long)request.getParameter(0)).longValue();
                    clazz = (Class<?>)me.mJavaProxyVM.findObject(classId);
                    if (null == clazz) {
                        request.respondWithError(3,
                                                "The Java class identified by identifier '" + classId + "' is unknown.");
                        return;
                    }
                }

                // Get object, if any
                if (null != request.getParameter(1)) {
                    // Get the previously created object
                    long objectId = ((Long)request.getParameter(1)).longValue();
                    obj = me.mJavaProxyVM.findObject(objectId);
                    if (null == obj) {
                        request.respondWithError(3,
                                                "The Java object identified by identifier '" + objectId + "' is unknown.");
                        return;
                    }
                } else
                    obj = clazz;

                // Get the previously created field
                long fieldID = ((Long)request.getParameter(2)).longValue();
                field = (Field)me.mJavaProxyVM.findObject(fieldID);

                // Set the field
                short temp = ((Short)request.getParameter(3)).shortValue();
                char valueType = (char)temp;
                RowSet value = (RowSet)request.getParameter(4);
                if ('Z' == valueType)
                    field.setBoolean(obj, (Boolean)value.getObject(0, 1));
                else if ('B' == valueType)
                    field.setByte(obj, (Byte)value.getObject(0, 1));
                else if ('C' == valueType)
                    field.setChar(obj, (Character)value.getObject(0, 1));
                else if ('S' == valueType)
                    field.setShort(obj, (Short)value.getObject(0, 1));
                else if ('I' == valueType)
                    field.setInt(obj, (Integer)value.getObject(0, 1));
                else if ('J' == valueType)
                    field.setLong(obj, (Long)value.getObject(0, 1));
                else if ('F' == valueType) {
                    double d = (Double)value.getObject(0, 1);
                    float f = (float)d;
                    field.setFloat(obj, f);
                } else if ('D' == valueType)
                    field.setDouble(obj, (Double)value.getObject(0, 1));
                else if ('[' == valueType) {
                    temp = (Short)value.getObject(0, 1);
                    valueType = (char)temp;
                    field.set(obj, me.convertRowSetToArray(valueType, (RowSet)value.getObject(0, 2), callbacks));
                } else if ('L' == valueType) {
                    Class<?> objectType = value.getColumnType(1);
                    if (Long.class == objectType) {
                        long objectId = ((Long)value.getObject(0, 1)).longValue();
                        if (0L != objectId)
                            field.set(obj, me.mJavaProxyVM.findObject(objectId));
                        else
                            field.set(obj, null);
                    } else
                        field.set(obj, (String)value.getObject(0, 1));
                }

                // Send back a response
                request.respond(new Object[0]);
            } catch(Exception ex) {
                me.throwException(request, ex, callbacks);
            }
        }
    }

    //
    // Class:
    //    Throw
    //
    //  Indicates that the client needs to throw an exception.
    //
    //  Inputs (from client):
    //    throwableClass - java class object identifier of client object
    //               that is derived from java.lang.Throwable
    //
    //  Outputs (to client):
    //    none
    //
    // NOTE: This is one of those special cases because this request is going in
    //       the reverse order (from server to client), which is _not_ how RPC
    //       is normally done
    //
    private class Throw extends JavaProxyMethod {
        private final Class<?>[] THROW_SIG = new Class<?>[] { Long.class, String.class, String.class, RowSet.class };

        public Throw() {
            mSig = THROW_SIG;
        }
        
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            JNIEnvJPC me = (JNIEnvJPC)jpc;

            try {
                // Get class object, if any
                Class<?> clazz = null;
                if (null != request.getParameter(0)) {
                    long classId = ((Long)request.getParameter(0)).longValue();
                    clazz = (Class<?>)me.mJavaProxyVM.findObject(classId);
                    if (null == clazz) {
                        request.respondWithError(3,
                                                "The Java class identified by identifier '" + classId + "' is unknown.");
                        return;
                    }
                }

                // Throw is a special case of a client request, because communications goes
                // in reverse of normal 'Request'. Get the message...
                String message = (String)request.getParameter(2);

                // Create a new exception of the requested class and pass it off to the client
                // so it can do it's process
                Constructor<?> constructor = clazz.getConstructor(String.class);
                Throwable newEx = (Throwable)constructor.newInstance(message);
                callbacks.setThrowable(newEx);

                // Send back a response
                request.respond(new Object[0]);
            } catch(Throwable throwable) {
                me.throwException(request, throwable, callbacks);
            }
        }
    }

    //**************************************************************************
    //  P U B L I C   M E T H O D S
    //**************************************************************************

    //
    // Method:
    //    JNIEnvJPC
    //
    //  Constructor.
    //
    public JNIEnvJPC(JavaProxyVM javaProxyVM) {
        // Invoke base class
        super(javaProxyVM);

        // Set class name
        mClassName = "JNIEnv";

        // Insert member functions into the dictionary
        insert("CallMethod", new CallMethod());
        insert("Close", new Close());
        insert("DeleteRef", new DeleteRef());
        insert("FindClass", new FindClass());
        insert("GetField", new GetField());
        insert("GetFieldID", new GetFieldID());
        insert("GetMethodID", new GetMethodID());
        insert("GetSuperClass", new GetSuperClass());
        insert("IsAssignableFrom", new IsAssignableFrom());
        insert("NewObject", new NewObject());
        insert("SetField", new SetField());
        insert("Throw", new Throw());
    }
}
