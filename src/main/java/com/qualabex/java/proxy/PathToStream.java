/*
 * Turns user paths into URI strings and opens file URIs as readers and streams. pathToURI works
 * through an optional collection suffix, a zip: prefix, a scheme and Windows drive letters, then
 * lets java.net.URI parse the result, falling back to java.io.File to build a file URI. The open
 * methods act only on URIs with the file scheme, ignoring case: the reader throws for any other
 * scheme, while the stream methods return null. Parse and file errors are turned into IOException.
 */
package com.qualabex.java.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class PathToStream {

    public PathToStream() {
    }

    /** 
     * Convert path to a URI.
     *  
     * @param path the path or URI string to convert
     * @param isCollection whether a trailing "?..." collection portion is kept apart
     * @return the URI string, followed by any collection portion
     * @throws IOException
     */

    public String pathToURI( String path, boolean isCollection )
        throws IOException
    {
        int pos = 0;
        File file = null;
        String collectionPortion = null;
        String pathPortion = path;
        String pathTemp = null;
        String scheme = null;
        String schemeTemp = null;
        URI uri = null;

        /**
         * Back out any collections
         */

        if ( isCollection )
        {
            // The suffix from the first '?' is held back and appended unchanged at the end, and a
            // '?' at index 0 is not split off. Example: "a.zip?entry" keeps "?entry".
            pos = pathPortion.indexOf( "?" );
            if ( 0 < pos )
            {
                collectionPortion = pathPortion.substring( pos );
                pathPortion = pathPortion.substring( 0 , pos );
            }
        }

        try
        {
            // The zip: prefix is removed for parsing and put back in front of the result later.
            if ( pathPortion.startsWith( "zip:" ) )
            {
                pathPortion = pathPortion.substring( 4 );
                scheme = "zip:";
            }

            pos = pathPortion.indexOf( "://" );
            if ( 0 < pos )
            {
                // Spaces are escaped only when a scheme is present, since URI rejects a raw space.
                pathPortion = pathPortion.replace( " ", "%20" );

                schemeTemp = pathPortion.substring( 0, pos + 3  );
                if ( schemeTemp.equalsIgnoreCase( "file://" ) )
                {
                    pathPortion = pathPortion.replace( '\\', '/' );

                    if (   ( 9 < pathPortion.length() )
                        && ( ':' == pathPortion.charAt( 8 ) )
                        && ( '/' == pathPortion.charAt( 9 ) ) )
                    {
                        pathTemp = pathPortion.substring( 7 );
                        pathPortion = "file:/" + pathTemp;
                    }
                }
                else if ( null != scheme )
                {
                    scheme = scheme.concat( schemeTemp );
                }
            }
            else if ( 
                ( 3 < pathPortion.length() ) 
                    && ( ':' == pathPortion.charAt( 1 ) )
                    && 
                        ( 
                        ( '/' == pathPortion.charAt( 2 ) ) 
                            || ( '\\' == pathPortion.charAt( 2 ) ) 
                        )
                    )
            {
                /**
                 * A standalone w:\ type of path. Convert / to \.
                 */

                pathPortion = pathPortion.replace( '/', '\\' );
            }

            // A drive path such as "C:/dir/a.txt" now holds backslashes, which URI rejects, so it
            // goes to the File branch below; pathTemp keeps the text for the case where the path
            // has no scheme.
            pathTemp = pathPortion;
            try {
                uri = new URI( pathPortion );
                file = null;
            }
            catch ( URISyntaxException ex ) {
            	// An http or https path that will not parse is not treated as a file, so uri stays
            	// null and no file URI is built.
            	if ( ( null != schemeTemp ) &&
            			( ( schemeTemp.equalsIgnoreCase( "http://") )
            		   || ( schemeTemp.equalsIgnoreCase( "https://") ) ) )
            	{
            		uri = null;
            	}
            	else
            	{
	                // Any other text that will not parse is taken as a file system path and
	                // converted by File.toURI.
	                file = new File( pathPortion );
	                uri = file.toURI();
	                file = null;
            	}
            }

            /**
             * Initialize a new string with the scheme portion if any
             * or an empty string.
             */

            // A parsed URI brings its own scheme, so only "zip:" is put in front of it.
            if ( null != scheme )
                pathPortion = ( null != uri ) ? "zip:" : scheme;
            else if ( null != uri )
                pathPortion = "";

            // When no URI was built, pathPortion keeps the reworked text, or for a zip path only
            // the scheme text set above.
            if ( null != uri )
            {
                // Text that parses but has no scheme, such as "dir/a.txt", is a relative
                // reference; File resolves it against the working directory and gives a file URI.
                if ( null == uri.getScheme() )
                {
                    file = new File( pathTemp );
                    uri = file.toURI();
                }
                pathPortion = pathPortion.concat( uri.toString() );
            }
        }
        finally {
            file = null;
            path = "";
            pathTemp = null;
            scheme = null;
            uri = null;

            // The result is built here from the path part followed by any held-back collection
            // suffix.
            if ( null != pathPortion )
            {
                path = path.concat( pathPortion  );
                pathPortion = null;
            }

            if ( null != collectionPortion )
            {
                path = path.concat( collectionPortion );
                collectionPortion = null;
            }
        }

        return path;
    }

    public FileReader URIToFileReader( String uriString )
    	throws IOException
    {
        FileReader file = null;
        String scheme = null;
        URI uri = null;

        try
        {
            // Only a file scheme passes; the reader opens uri.getPath(), the decoded path, so an
            // escape such as %20 becomes a space.
            uri = new URI( uriString );

            scheme = uri.getScheme();

            if ( ( null == scheme ) || ( 0 != scheme.compareToIgnoreCase( "file" ) ) )
            {
                throw new IOException( "Expected a file path." );
            }
            file = new FileReader( uri.getPath() );
            uri = null;
        }
        catch( FileNotFoundException ex )
        {
            // Parse and open failures are rethrown as IOException carrying only the original
            // message.
            throw new IOException( ex.getMessage() );
        }
        catch ( URISyntaxException ex )
        {
            throw new IOException( ex.getMessage() );
        }
        finally
        {
            uri = null;
        }

        return file;
    }

    public InputStream URIToInputStream( String uriString )
        throws IOException
    {
        File file = null;
        FileInputStream fileStream = null;
        InputStream stream = null;
        String msg = null;
        String scheme = null;
        URI uri = null;

        try
        {

            uri = new URI( uriString );

            scheme = uri.getScheme();

            // No scheme, or one other than file, returns null rather than throwing, so callers must
            // check for null.
            if ( ( null == scheme ) || ( 0 != scheme.compareToIgnoreCase( "file" ) ) )
            {
                /**
                 * Only file URIs are supported.
                 */

                stream = null;
            }
            else 
            {
                file = new File( uri );
                if ( false == file.exists() )
                {
                    msg = "File '" + uriString + "' does not exist.";
                    throw new IOException( msg );
                }

                if ( false == file.canRead() )
                {
                    msg = "File '" + uriString + "' can not be read.";
                    throw new IOException( msg );
                }

                fileStream = new FileInputStream( file );

                /**
                 * Probe the stream; the result is not used.
                 */

                fileStream.available();

                stream = fileStream;
            }
        }
        catch (FileNotFoundException ex)
        {
            throw new IOException( ex.getMessage() );
        }
        catch (IllegalArgumentException ex)
        {
            msg = ex.getMessage();
            msg += " (" + uriString + ").";
            throw new IOException( msg );
        }
        catch ( URISyntaxException ex )
        {
            throw new IOException( ex.getMessage() );
        }
        finally
        {
            file = null;
            fileStream = null;
            msg = null;
            scheme = null;
            uri = null;
        }

        return stream;
    }

    public OutputStream URIToOutputStream( String uriString )
        throws IOException
    {
        File file = null;
        FileOutputStream fileStream = null;
        OutputStream stream = null;
        String msg = null;
        String scheme = null;
        URI uri = null;

        try
        {
            uri = new URI( uriString );

            scheme = uri.getScheme();
            if ( ( null == scheme ) || ( 0 != scheme.compareToIgnoreCase( "file" ) ) )
            {
                stream = null;
            }
            else
            {
                // An IllegalArgumentException from new File(uri) is not caught in this method and
                // reaches the caller unchanged.
                file = new File( uri );
                if ( file.exists() )
                {
                    if ( false == file.canWrite() )
                    {
                        msg = "File '" + uriString + "' can not be written.";
                        throw new IOException( msg );
                    }
                }

                // FileOutputStream creates a missing file or truncates an existing one; only an
                // existing file that cannot be written is refused above.
                fileStream = new FileOutputStream( file );
                stream = fileStream;
            }
        }
        catch ( FileNotFoundException ex )
        {
            throw new IOException( ex.getMessage() );
        }
        catch ( URISyntaxException ex )
        {
            throw new IOException ( ex.getMessage() );
        }

        return stream;

    }

}
