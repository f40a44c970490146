package com.qualabex.java.proxy;

import com.qualabex.wlp.RowSet;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *  This is the Virtual Machine element of the QualaBex Java proxy system. It keeps proxied
 *  instances under numeric keys and isolates them into separate name spaces, each with its
 *  own class loader. A VM created from a parent VM registers its objects in the parent as well.
 */

public class JavaProxyVM {
    
    /**
     * Key-to-object table. With a parent VM it holds only the keys this VM registered, so clear()
     * knows which parent slots to release.
     */
    private Map<Long, Object> mObjects = null;

    /**
     * Reverse table used to spot an object that was already inserted and hand back its existing
     * key. Objects are compared by identity, so one key names one object.
     */
    private Map<Object, Long> mObjectsByObject = null;
    
    /**
     * Last key issued. Only a VM without a parent advances it, and pre-increment means the first
     * key is 1, so 0 is never issued.
     */
    private long mKey;
    
    /* Reference to parent JavaProxyVM object that created this one.*/
    private JavaProxyVM mParentVM = null;
    
    /* This is the class loader for this VM. */
    private URLClassLoader mLoader = null;

    private Logger mLogger = LoggerFactory.getLogger("DF.JavaProxyVM");

    /**
     * Package-private constructor.
     * 
     * @param baseVM Parent {@link JavaProxyVM} instance that we derive from, or null
     * @param classPaths Class paths for this {@link JavaProxyVM}
     * @throws MalformedURLException if a class path cannot be converted to a URL
     */
    
    JavaProxyVM( JavaProxyVM baseVM, RowSet classPaths )
            throws MalformedURLException
    {
    	URL[] urlArray = null;
    	
        // Set before the loader is built so a child loader can delegate to the parent's loader.
        mParentVM = baseVM;

    	try
    	{
    		// With no class paths mLoader stays null, and getClassLoader() then returns null.
    		if ( ( null != classPaths ) && ( 0 != classPaths.getRowCount() ) )
    		{
		          urlArray = new URL[ classPaths.getRowCount() ];
		          for ( int i = 0; i < classPaths.getRowCount(); i++ )
		          {
		              // Column 0 of each row holds one path; java.io.File turns a relative entry
		              // such as "lib/a.jar" into an absolute file: URL.
		              String classPath = (String) classPaths.getObject( i, 0 );
		
		              File path = new File( classPath );
		              urlArray[ i ] = path.toURI().toURL();
		          }
		
		          // A parent without class paths has no loader: the system loader stands in for it.
		          if ( ( null == mParentVM ) || ( null == mParentVM.getClassLoader() ) )
		          {
		              mLoader = URLClassLoader.newInstance( urlArray, URLClassLoader.getSystemClassLoader() );
		          }
		          else
		          {
		              mLoader = URLClassLoader.newInstance( urlArray, mParentVM.getClassLoader() );
		          }
    		}
	
    		mKey = 0;
	        mObjects = Collections.synchronizedMap( new HashMap<Long, Object>() );
	        mObjectsByObject = Collections.synchronizedMap( new IdentityHashMap<Object, Long>() );
    	}
    	finally
    	{
	    	classPaths = null;
	    	urlArray = null;
    	}
    }
    
    /**
     * Clear this VM and open up any slots we may be using in our parent JavaProxyVM.
     */
    public void clear()
    {
        if ( null != mParentVM )
        {
        	// Release every key this VM registered in its parent, so the parent stops holding
        	// those objects.
        	for ( Map.Entry< Long, Object > entry : mObjects.entrySet() )
        	{
        		long key = entry.getKey();
        		mParentVM.removeObject( key );
        	}
        }
        
        mObjects.clear();
        mObjectsByObject.clear();
        
        // The maps are null after this, so a later insertObject or removeObject on this VM throws
        // NullPointerException.
        mLoader = null;
        mObjects = null;
        mObjectsByObject = null;
    }
    
    public URLClassLoader getClassLoader()
    {
        return mLoader;
    }

    /**
     * Find an object using the key reference
     */
    
    public synchronized Object findObject(long key)
    {
        // Keys are issued by the VM at the top of the chain, so lookups always go there and this
        // VM's own table is not consulted.
        if ( null != mParentVM )
            return mParentVM.findObject( key );
        
        return mObjects.get( key );
    }
    
    /**
     * Insert an object into this proxy domain/VM.
     */
    
    public synchronized long insertObject(Object object)
    {
        long objectId = 0;
        
        if (null != mParentVM)
        {
            // The top VM assigns the key, so one object gets the same key in every VM of the
            // chain.
            objectId = mParentVM.insertObject( object );
            if (null == mObjects.get( objectId ) )
            {
                mObjects.put( objectId, object );
                mObjectsByObject.put( object, objectId );
            }
            
            return objectId;
        }

        // Duplicate detection uses identity, so two equal but distinct objects get their own keys.
        Object foundObject = mObjectsByObject.get( object );
        if (null != foundObject)
        {
            mLogger.warn("insertObject encountered duplicate '{}' returning key '{}'", object, (long)foundObject);
            return (long)foundObject;
        }
        
        /**
         * Generate an ID key for this object and make sure that it isn't already in use
         * just to make sure that it actually works.  We don't really expect to have
         * to do it twice.
         * 
         */

        do {
	        foundObject = null;
	        // The loop repeats only while the candidate key is already in the table.
	        objectId = ++mKey;
	        foundObject = mObjects.get( objectId );
	        if ( null != foundObject )
	            mLogger.debug("Key {} exists, trying again.", objectId);
        } while ( null != foundObject );
        
        mObjects.put(objectId,  object);
        mObjectsByObject.put( object, objectId );
        mLogger.debug("insertObject inserted object '{}' from class '{}' ({}) key is {}", object, object.getClass(), object.hashCode(), objectId);
        
        return objectId;
    }

    /**
     * Remove an object from this proxy domain/VM.
     */
    
    public synchronized Object removeObject(long key)
    {
        Object object = null;

        // The parent chain holds the object; this VM only drops its own record of the key.
        if ( null != mParentVM )
        {
            object = mParentVM.removeObject( key );
            mObjects.remove(key);
        }
        else
            object = mObjects.remove(key);

        // The reverse entry goes too, so inserting the same object later issues a fresh key.
        if ( null != object )
            mObjectsByObject.remove( object );
        
        return object;
    }
}
