/*
 * Opens a named resource, looking first on the file system and then through this class's class
 * loader, and reads a password from such a resource. getPassword calls getResource, and when that
 * fails with IOException it uses its own argument as the password. Otherwise it returns the
 * trimmed first line and closes the stream and its readers. A resource with no readable first line
 * is reported as an SMRException.
 */
package com.fenvolio.dm.smr.common.util;

import com.fenvolio.dm.smr.common.SMRException;
import com.fenvolio.dm.util.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceLoader {

    private static final Logger LOG;
    private static final long serialVersionUID = 1;
    
    static {
        LOG = Logger.getLogger(ResourceLoader.class);
    }

    public static final String VERSION_ID = 
            "$Id: ResourceLoader.java 44127 2006-11-16 11:05:36Z devuser $";

    private ResourceLoader () {
    }

    /** 
      * Opens the resource as a file if it exists, otherwise from the classpath.
      * 
      * @return InputStream
      * @throws IOException
      *        if the resource is found neither as a file nor on the classpath
      */
    public static InputStream getResource (String resourceName) 
    		throws IOException {
        // A null name is rejected with IllegalArgumentException, which getPassword does not catch.
        if (null == resourceName) {
            throw new IllegalArgumentException(
                    new StringBuffer().append("Cannot do a lookup for file ")
                    .append("[name=").append(resourceName)
                    .append("]").toString()
                    );	
        }
        // A name that exists as a file path, relative to the working directory, takes precedence
        // over a classpath resource of the same name; a path naming a directory makes
        // FileInputStream throw FileNotFoundException.
        File f = new File (resourceName);
    	if (f.exists()) {
    	    if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuffer().append("Returning an input stream")
                         .append(" [file-path=").append(resourceName).append("]")
                         .toString());
    	    }
            return new FileInputStream(resourceName);
    	} else {

            // Falls back to the class loader that loaded ResourceLoader, with the name used as a
            // resource path.
            ClassLoader cl = ResourceLoader.class.getClassLoader();

    	    InputStream is = null;

    		is = cl.getResourceAsStream(resourceName);

    		// A missing classpath resource is reported as FileNotFoundException, an IOException,
    		// which getPassword treats as the literal-password case.
    		if (null == is) {
    			throw new FileNotFoundException(
                  new StringBuffer()
                               .append("[Ignorable] Unable to locate store as ")
                               .append("a file or on the classpath [store-name=")
                               .append(resourceName).append("]")
                               .toString()
                );
    		} else {
               if (LOG.isDebugEnabled()) {
                    LOG.debug(new StringBuffer()
                             .append("Returning an input stream ")
                             .append("[file-on-classpath=")
                             .append(resourceName).append("]")
                             .toString());
               }
    		   return is;
    		}
    	}
    }

    /** 
      * Reads the password from the first line of the named resource; if no
      * such resource exists, the argument itself is taken as the password.
      * 
      * @return String
      */
    public static String getPassword (String passwordOrFile) {

        InputStream is = null;

    	try {
            is = getResource(passwordOrFile);
        } catch (IOException e) {
    		// Any IOException from getResource, including a file that exists but cannot be opened,
    		// makes the argument itself the password; the log line masks the name.
    		LOG.debug("[Ignorable] Unable to find password file on the system " +
    		          "or on the classpath, using file name as the actual " +
    		          "password [file-name=*******]");
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    LOG.info("Failed to close input stream",ioe);
                }
            }
    		return passwordOrFile;
    	}

    	InputStreamReader isr = null;
    	BufferedReader bfr = null;
    	
    	try {
  	
    		// Decodes the resource with the platform default charset.
    		isr = new InputStreamReader(is);
    		
    		bfr = new BufferedReader(isr);
    		String password = bfr.readLine();
    		
    		// An empty resource gives null from readLine; this and any other failure in this block
    		// is wrapped in SMRException.
    		if (null == password) {
              throw new Exception("password file contents cannot be null");
    		}
    		
    		// Only the first line is used, with surrounding whitespace trimmed.
    		return password.trim();
    		
    	} catch (Exception e) {
    		throw new SMRException(
    				new StringBuffer().append("Failed to open password file ").
    				append("[file-name=").append(passwordOrFile).append("]").
    				toString(),e);
    	} finally {
    	    // The stream and both readers are closed whether reading succeeded or not; a failure
    	    // to close is logged at info and not rethrown.
    	    if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG.info("Failed to close input stream",e);
                }
    	    }
    	    if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    LOG.info("Failed to close input stream reader",e);
                }
            }
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (IOException e) {
                    LOG.info("Failed to close buffered reader",e);
                }
            }
        }
    }
}
