/*
 * Checks how the two TLS back ends pick cipher suites from a Config. With the JSSE utilities and
 * no suites named, the result is whatever the given socket or server socket already has enabled.
 * With the IAIK utilities, an empty Config yields a list holding every known suite. A named list
 * keeps its order and drops names that match no suite.
 */
package com.fenvolio.dm.smr.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.security.ssl.CipherSuiteList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class CipherSuiteListTest {

    @Test
    public void jsseUsesTheSocketsEnabledSuites() throws Exception {
        // An unconnected socket is enough; only its enabled-suite setting is read.
        SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket();
        socket.setEnabledCipherSuites(new String[] {"TLS_AES_128_GCM_SHA256"});
        assertArrayEquals(new String[] {"TLS_AES_128_GCM_SHA256"},
                com.fenvolio.dm.smr.common.jsse.Utils.getCipherSuiteList(new Config(), socket));
        socket.close();
        SSLServerSocket server = (SSLServerSocket) SSLContext.getDefault().getServerSocketFactory()
                .createServerSocket();
        // Comparing against the server socket's own defaults keeps the test independent of which
        // suites the JDK enables.
        assertArrayEquals(server.getEnabledCipherSuites(),
                com.fenvolio.dm.smr.common.jsse.Utils.getCipherSuiteList(new Config(), server));
        server.close();
    }

    @Test
    public void iaikTakesAllOrTheNamedSuitesAndSkipsUnknownNames() {
        Config config = new Config();
        List all = names(com.fenvolio.dm.smr.common.iaik.Utils.getCipherSuiteList(config));
        assertTrue(all.contains("TLS_AES_128_GCM_SHA256") && all.contains("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"));

        // The unknown name sits between two known ones, so the expected list shows both that it is
        // dropped and that the others keep their order.
        config.setCipherSuites(Arrays.asList(new String[] {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_NO_SUCH_SUITE",
                "TLS_AES_128_GCM_SHA256"}));
        assertEquals(Arrays.asList(new String[] {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_AES_128_GCM_SHA256"}),
                names(com.fenvolio.dm.smr.common.iaik.Utils.getCipherSuiteList(config)));
    }

    /**
     * Replaces each element in place with its toString text so the result can be compared with
     * lists of names; the raw List allows the type change.
     */
    private static List names(CipherSuiteList list) {
        List names = Collections.list(list.elements());
        for (int i = 0; i < names.size(); i++) {
            names.set(i, names.get(i).toString());
        }
        return names;
    }
}
