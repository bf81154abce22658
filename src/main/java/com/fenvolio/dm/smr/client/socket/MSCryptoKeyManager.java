/*
 * Supplies JSSE with one client identity, picked once per process from a platform keystore. The
 * constructor loads the keystore and keeps only aliases whose X.509 subject DN starts with "CN"
 * and whose chain is an X509Certificate array. It then hands that alias-to-chain map to a
 * selector, either a class named by a system property or the popup dialog, and stores the chosen
 * alias, chain and key. The client-side key manager callbacks report only that stored choice, and
 * verify checks the chain before the socket factory builds an SSL context. getInstance creates the
 * object lazily under a lock, so the selection runs once.
 */
package com.fenvolio.dm.smr.client.socket;

import com.fenvolio.dm.util.logging.Logger;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509ExtendedKeyManager;

public final class MSCryptoKeyManager extends X509ExtendedKeyManager
{
	public static final Logger LOG = Logger.getLogger(MSCryptoKeyManager.class);
	/**
	 * Created lazily by getInstance and reused afterwards, so the certificate choice is made only
	 * on the first successful call.
	 */
	private static MSCryptoKeyManager instance;

	private KeyStore keystore;
	/**
	 * Maps alias to X509Certificate[] and holds only aliases that passed the constructor's
	 * filters; it is the map given to the selector and returned by getAllCertificateChains.
	 */
	private Map certificateChains;
	/**
	 * The chosen alias, its chain and its key are fixed after construction, and every client
	 * callback below returns them.
	 */
	private String selectedAlias;
	private X509Certificate[] selectedChain;
	private Key selectedKey;

	private MSCryptoKeyManager() throws Exception
	{
		keystore = getKeystore();

		Enumeration aliases = keystore.aliases();
		certificateChains = new HashMap();

		while (aliases.hasMoreElements())
		{
			String alias = (String) aliases.nextElement();
			Certificate certificate = keystore.getCertificate(alias);

			if (certificate instanceof X509Certificate)
			{
				X509Certificate cert = (X509Certificate) certificate;
				final String dnName = cert.getSubjectDN().getName();

				// Only subjects whose DN string begins with "CN" are offered, so "CN=user1,
				// O=Example" is kept and "O=Example, CN=user1" is skipped.
				if (dnName != null && dnName.startsWith("CN"))
				{
					Certificate[] chain = keystore.getCertificateChain(alias);

					// Chains whose runtime array type is not X509Certificate[] are dropped, so
					// later casts of map values to X509Certificate[] succeed.
					if (chain instanceof X509Certificate[])
					{
						certificateChains.put(alias, chain);
					}
				}
			}
		}

		// If set, the property must name an MSCertificateSelector class with an accessible no-arg
		// constructor; a wrong name or type throws out of the constructor.
		String certificateSelectorClassName = System.getProperty("com.fenvolio.dm.smr.client.socket.mscrypto.CertificateSelector");
		MSCertificateSelector certificateSelector;

		if (certificateSelectorClassName != null)
		{
			certificateSelector = (MSCertificateSelector) Class.forName(certificateSelectorClassName).newInstance();
		}
		else
		{
			certificateSelector = new MSPopupCertificateSelector();
		}

		selectedAlias = certificateSelector.select(certificateChains);
		// An alias that the selector returns but the map lacks leaves selectedChain null.
		selectedChain = (X509Certificate[]) certificateChains.get(selectedAlias);
		// The key is read with a null password and is cast to PrivateKey later in getPrivateKey.
		selectedKey = keystore.getKey(selectedAlias, null);

		LOG.info("User selected [" + selectedAlias + "]");
	}

	private KeyStore getKeystore() throws Exception
	{
		KeyStore keystore = KeyStore.getInstance("WIExplorerMy");
		keystore.load(null, null);
		return keystore;
	}

	/**
	 * Synchronized so two threads cannot both construct the manager and prompt twice; if the
	 * constructor throws, instance stays null and the next call tries again.
	 */
	public static synchronized MSCryptoKeyManager getInstance() throws Exception
	{
		if (instance == null)
		{
			instance = new MSCryptoKeyManager();
		}

		return instance;
	}

	/**
	 * 
	 * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String,
	 *      java.security.Principal[])
	 */
	public String[] getClientAliases(String keyType, Principal[] principals)
	{
		LOG.info("getClientAliases");
		// Offers only the preselected alias, whatever key type or issuers are requested.
		return new String[] { selectedAlias };
	}

	/**
	 * 
	 * @see javax.net.ssl.X509KeyManager#chooseClientAlias(String[],
	 *      java.security.Principal[], java.net.Socket)
	 */
	public String chooseClientAlias(String[] keyTypes, Principal[] principals, Socket socket)
	{
		LOG.info("chooseClientAlias"); //$NON-NLS-1$
		return selectedAlias;
	}

	/**
	 * 
	 * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String,
	 *      java.security.Principal[])
	 */
	public String[] getServerAliases(String keyType, Principal[] issuers)
	{
		// Server-side selection is not offered: this returns no aliases, and chooseServerAlias
		// returns null.
		return new String[0];
	}

	/**
	 * 
	 * @see javax.net.ssl.X509KeyManager#chooseServerAlias(String,
	 *      java.security.Principal[], java.net.Socket)
	 */
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
	{
		return null;
	}

	/**
	 * 
	 * @see javax.net.ssl.X509KeyManager#getCertificateChain(String)
	 */
	public X509Certificate[] getCertificateChain(String alias)
	{
		LOG.info("getCertificateChain"); //$NON-NLS-1$
		// Returns the selected chain whatever alias is passed.
		return selectedChain;
	}

	public Map getAllCertificateChains()
	{
		return certificateChains;
	}

	/**
	 * 
	 * @see javax.net.ssl.X509KeyManager#getPrivateKey(String)
	 */
	public PrivateKey getPrivateKey(String alias)
	{
		LOG.info("getPrivateKey"); //$NON-NLS-1$
		return (PrivateKey) selectedKey;
	}

	public String toString()
	{
		return "[ms-crypto-key-manager " +
			" alias=" + selectedAlias +
			", selected-chain=" + (selectedChain == null ? null : Arrays.asList(selectedChain)) +
			", selected-key=" + selectedKey + ']';
	}

	/**
	 * Walks the selected chain from leaf toward root: each certificate must be within its validity
	 * period and signed by the next one's key, so in a chain of three [0] is checked against [1]
	 * and [1] against [2]. The last element is only date-checked, and any failure throws.
	 */
	public void verify(KeyStore truststore) throws Exception
	{
		// A one-element chain skips the loop, an empty chain throws at the root lookup below, and
		// a null chain throws here.
		for (int i = 0; i < (selectedChain.length - 1); i++)
		{
			X509Certificate cert = selectedChain[i];
			X509Certificate parentCert = selectedChain[i + 1];

			cert.checkValidity();

			if (LOG.isDebugEnabled())
			{
				LOG.debug("Verifying certificate <" + cert.getSubjectDN().getName() + "> against <" +
					parentCert.getSubjectDN().getName() + ">");
			}

			cert.verify(parentCert.getPublicKey());
		}

		final X509Certificate root = selectedChain[selectedChain.length - 1];

		root.checkValidity();

		// Reads the truststore's first alias, if any, and logs it next to the root's subject when
		// debug logging is enabled.
		final Enumeration aliases = truststore.aliases();

		if (aliases.hasMoreElements())
		{
			final String alias = (String) aliases.nextElement();
			truststore.getCertificate(alias);

			if (LOG.isDebugEnabled())
			{
				LOG.debug("Verifying certificate <" + alias + "> against <" + root.getSubjectDN().getName() + ">");
			}
		}
	}
}
