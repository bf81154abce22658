/*
 * Tests the MSCrypto socket factory, using a provider from smrstub and a selector class, and tests
 * the table model of the certificate selection dialog. The exchange and refusal tests point the
 * provider at a PKCS12 file through system properties and pick bob's certificate by its subject.
 * The dialog test builds its model from chains loaded directly from the same file.
 */
package com.fenvolio.dm.smr.client.socket;

import static com.fenvolio.dm.smr.client.SMRTestSupport.KEYS;
import static com.fenvolio.dm.smr.client.SMRTestSupport.config;
import static com.fenvolio.dm.smr.client.SMRTestSupport.exchange;
import static com.fenvolio.dm.smr.client.SMRTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvolio.dm.smr.client.socket.MSPopupCertificateSelector.CertificateTableModel;
import com.fenvolio.dm.smr.client.connection.SocketCommunicator;
import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.smr.common.SMRException;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

import smrstub.SMRServer;

public class MSCryptoTest {

    /** Picks bob's certificate. */
    public static class BobSelector implements MSCertificateSelector {
        /**
         * Returns the key of the first chain whose leaf certificate, at index 0, has a subject
         * starting with CN=bob followed by a comma, so CN=bobby does not match; it returns null
         * when no chain does.
         */
        public String select(Map chains) {
            for (Iterator i = chains.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                if (((X509Certificate[]) entry.getValue())[0].getSubjectDN().getName().startsWith("CN=bob,")) {
                    return (String) entry.getKey();
                }
            }
            return null;
        }
    }

    @Test
    public void exchangesWithTheCertificateTheSelectorPicks() throws Exception {
        SMRServer server = startServer("server.p12");
        try {
            exchange(msCryptoConfig(server, "app:sender"), config(server.getPort(), "app:receiver", "JSSESocketFactory"));
        } finally {
            server.close();
        }
        // After the exchange, the key manager singleton still reports bob's certificate as its
        // chain, which shows the selector's choice was used.
        assertEquals("CN=bob, OU=SMR Test",
                MSCryptoKeyManager.getInstance().getCertificateChain(null)[0].getSubjectDN().getName());
    }

    @Test
    public void refusesAServerWhoseCertificateNamesAnotherHost() throws Exception {
        SMRServer server = startServer("client.p12");
        try {
            new SocketCommunicator(msCryptoConfig(server, "app:a")).connect();
            fail("Trusted a certificate for CN=client as localhost");
        } catch (SMRException e) {
            // The handshake failure arrives wrapped as the cause of the SMRException.
            assertTrue(e.getCause() instanceof SSLHandshakeException);
        } finally {
            server.close();
        }
    }

    /** An MSCrypto config taking bob's certificate from the stand-in store. */
    private static Config msCryptoConfig(SMRServer server, String identity) {
        // System properties are JVM-wide and stay set after the test ends.
        System.setProperty("smrstub.windows-my.path", KEYS + "windows-my.p12");
        System.setProperty("smrstub.windows-my.password", "changeit");
        Config config = config(server.getPort(), identity, "MSCryptoSocketFactory");
        // Replaces the provider and selector; the key and trust store settings from config stay in
        // place.
        config.setSecurityProviderClass("smrstub.WindowsMyProvider");
        config.setCertificateSelectorClass(BobSelector.class.getName());
        return config;
    }

    @Test
    public void theDialogListsCertificatesByCommonName() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(KEYS + "windows-my.p12");
        store.load(in, "changeit".toCharArray());
        in.close();
        Map chains = new HashMap();
        chains.put("1", chain(store, "bob"));
        chains.put("2", chain(store, "alice"));

        // Rows are ordered by common name, not by key: alice (key 2) is row 0 and bob (key 1) is
        // row 1.
        CertificateTableModel model = new CertificateTableModel(chains);
        assertEquals(2, model.getRowCount());
        assertEquals("alice", model.getValueAt(0, 0));
        // Column 0 holds the CN, column 1 the OU, and column 2 the end of validity formatted by
        // DATE_FORMATTER.
        assertEquals("SMR Test", model.getValueAt(0, 1));
        assertEquals(MSPopupCertificateSelector.DATE_FORMATTER.format(chain(store, "alice")[0].getNotAfter()),
                model.getValueAt(0, 2));
        assertEquals("2", model.getCertificateKey(0));
        assertEquals("bob", model.getValueAt(1, 0));
        assertEquals("1", model.getCertificateKey(1));

        assertEquals("SMR Test", MSPopupCertificateSelector.get("CN=bob, OU=SMR Test", "OU"));
        // Asking for O, which this DN lacks, returns the whole DN, so O does not match the OU
        // attribute.
        assertEquals("CN=bob, OU=SMR Test", MSPopupCertificateSelector.get("CN=bob, OU=SMR Test", "O"));
    }

    private static X509Certificate[] chain(KeyStore store, String alias) throws Exception {
        java.security.cert.Certificate[] chain = store.getCertificateChain(alias);
        X509Certificate[] x509 = new X509Certificate[chain.length];
        // arraycopy checks each element's type and throws ArrayStoreException if a certificate is
        // not X.509.
        System.arraycopy(chain, 0, x509, 0, chain.length);
        return x509;
    }
}
