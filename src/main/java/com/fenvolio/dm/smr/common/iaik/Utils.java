package com.fenvolio.dm.smr.common.iaik;

import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.util.logging.Logger;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Utils, utility methods useful in dealing with the IAIK JCE.
 */
public final class Utils {

    // Logging
    private static final Logger LOG = Logger.getLogger(Utils.class);

    // Serial version
    private static final long serialVersionUID = 1L;

    // CVS ID
    public static final String VERSION_ID = "$Id: Utils.java 55573 2007-10-12 10:01:05Z devuser $";

    /**
     * No need for this library to be instantiated as all methods are static.
     */
    private Utils() {
    }

    /**
     * Build the cipher suite list named in the configuration. "ALL" enables
     * all supported suites; otherwise each name is looked up as a field of
     * {@link CipherSuite}, and names that cannot be found are logged and skipped.
     * @param config The configuration holding the cipher suite names.
     * @return The cipher suite list.
     */
    public static CipherSuiteList getCipherSuiteList(Config config) {

        CipherSuiteList suites = new CipherSuiteList();

        // "ALL" anywhere in the list overrides every other name given.
        if (config.getCipherSuites().contains("ALL")) {
            LOG.info("Enabling all supported cipher suites");
            suites = new CipherSuiteList(3);
        } else {
            for (Iterator i = config.getCipherSuites().iterator(); i.hasNext();) {
                String name = null;
                try {
                    name = (String) i.next();
                    if (LOG.isDebugEnabled())
                        LOG.debug("Adding a cipher-suite [name=" + name + "]");
                    // The name must match a declared field of CipherSuite exactly, including case.
                    Field f = CipherSuite.class.getDeclaredField(name);
                    // The field is static, so the object argument to get() is ignored.
                    CipherSuite cs = (CipherSuite) f.get(CipherSuite.class);
                    suites.add(cs);
                } catch (Exception e) {
                    LOG.error("Failed to add cipher [name=" + name
                            + ", reason=it probably does not exist in the IAIK JCE]", e);
                }
            }
        }

        // The guard avoids walking the list when debug is off.
        if (LOG.isDebugEnabled()) {
            displayCiphers(suites);
        }

        return suites;
    }

    /**
     * Log the given cipher suites.
     */
    private static void displayCiphers(CipherSuiteList csl) {
        StringBuffer buff = new StringBuffer();
        buff.append("Specified cipher suites [suites=");
        boolean any = false;
        for (Enumeration e = csl.elements(); e.hasMoreElements();) {
            buff.append(e.nextElement()).append(", ");
            any = true;
        }
        // Drop the trailing separator
        if (any) {
            // Removes the final ", ": "A, B, " becomes "A, B". An empty list leaves "suites="
            // followed by "]".
            buff.delete(buff.length() - 2, buff.length());
        }
        buff.append("]");
        LOG.debug(buff.toString());
    }
}
