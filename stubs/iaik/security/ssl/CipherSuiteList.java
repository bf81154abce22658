/*
 * Stand-in for iSaSiLk's iaik.security.ssl.CipherSuiteList, which no
 * registry here serves: an ordered set of cipher suites.
 */
package iaik.security.ssl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class CipherSuiteList {

    final List suites = new ArrayList();

    public CipherSuiteList() {
    }

    /**
     * @param type kind of list; any kind gives all the suites supported
     */
    public CipherSuiteList(int type) {
        suites.addAll(CipherSuite.ALL);
    }

    public void add(CipherSuite suite) {
        if (!suites.contains(suite)) {
            suites.add(suite);
        }
    }

    public Enumeration elements() {
        return Collections.enumeration(suites);
    }
}
