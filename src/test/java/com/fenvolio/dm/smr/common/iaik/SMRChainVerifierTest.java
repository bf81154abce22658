/*
 * Checks that a chain is refused when its top certificate is the trusted CA from truststore.p12
 * but the end certificate, from untrusted.p12, was not signed by it. Trusting the top of the chain
 * must not be enough.
 */
package com.fenvolio.dm.smr.common.iaik;

import static com.fenvolio.dm.smr.client.SMRTestSupport.KEYS;
import static com.fenvolio.dm.smr.client.SMRTestSupport.config;
import static org.junit.Assert.assertFalse;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class SMRChainVerifierTest {

    @Test
    public void refusesATrustedTopThatDidNotSignTheCertificateBelowIt() throws Exception {
        SMRChainVerifier verifier = new SMRChainVerifier(config(1, "app:a", "IAIKSocketFactory"));
        X509Certificate[] chain = {certificate("untrusted.p12", "untrusted"), certificate("truststore.p12", "ca")};
        assertFalse(verifier.verifyChain(chain, null));
    }

    /**
     * Loads the PKCS#12 store from the KEYS folder and returns the certificate stored under the
     * alias; a missing alias gives null, which the cast passes through.
     */
    private static X509Certificate certificate(String file, String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(KEYS + file);
        store.load(in, "changeit".toCharArray());
        in.close();
        return (X509Certificate) store.getCertificate(alias);
    }
}
