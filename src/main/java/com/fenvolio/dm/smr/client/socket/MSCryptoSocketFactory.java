/*
 * Builds client sockets that authenticate with the certificate chosen through MSCryptoKeyManager.
 * doCreate gets a context from createSSLContext, which pairs that key manager with trust managers
 * built from the configured truststore. It then opens the SSL socket either directly or over a
 * proxy tunnel, sets host-name checking, cipher suites, timeout and client auth, and completes the
 * handshake before returning.
 */
package com.fenvolio.dm.smr.client.socket;

import com.fenvolio.dm.smr.common.jsse.Utils;
import com.fenvolio.dm.smr.common.util.ResourceLoader;
import com.fenvolio.dm.util.logging.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class MSCryptoSocketFactory extends AbstractSocketFactory
{
	private static final Logger LOG = Logger.getLogger(MSCryptoSocketFactory.class);
	/**
	 * Static, so handshakes from every instance of this factory run one at a time.
	 */
	private static final ReentrantLock handshakeLock = new ReentrantLock();

	protected Socket doCreate() throws Exception
	{
		SSLContext sslc = createSSLContext();
		SSLSocketFactory sf = sslc.getSocketFactory();
		SSLSocket socket;

		if (config.isProxying())
		{
			Socket tunnel = proxyTunnelConnect(null);
			// Layers TLS over the tunnel; the true flag closes the tunnel when the SSL socket is
			// closed.
			socket = (SSLSocket) sf.createSocket(tunnel, config.getHost(), config.getPort(), true);
		}
		else
		{
			socket = (SSLSocket) sf.createSocket(config.getHost(), config.getPort());
		}

		// check that the server's certificate names the host connected to
		final SSLParameters params = socket.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);

		socket.setEnabledCipherSuites(Utils.getCipherSuiteList(config, socket));
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(config.getSocketTimeout());
		socket.setNeedClientAuth(true);

		handshakeLock.lock();
		try
		{
			// Handshaking here, not on the first read or write, makes certificate and host-name
			// failures surface from doCreate itself.
			socket.startHandshake();
		}
		finally
		{
			handshakeLock.unlock();
		}

		return socket;
	}

	public SSLContext createSSLContext() throws Exception
	{
		final KeyStore truststore = KeyStore.getInstance(config.getTrustStoreType());
		final String truststorePasswd = ResourceLoader.getPassword(config.getTrustStorePassword());
		InputStream truststoreIs;

		// If ResourceLoader cannot find the path, the same path is tried as a classpath resource,
		// and if that is absent too the original not-found message is rethrown; any other I/O
		// error becomes a generic IOException.
		try
		{
			truststoreIs = ResourceLoader.getResource(config.getTrustStorePath());
		}
		catch (FileNotFoundException fnfe)
		{

			//	Try to load the trustore present in the classpath.
			truststoreIs = MSCryptoSocketFactory.class.getResourceAsStream(config.getTrustStorePath());

			if (truststoreIs == null)
			{
				throw new FileNotFoundException(fnfe.getMessage());
			}
		}
		catch (IOException e)
		{
			LOG.info("Could not load trust store");
			throw new IOException("Could not load trust store");
		}

		truststore.load(truststoreIs, truststorePasswd.toCharArray());
		truststoreIs.close();

		// The first call may block while the user picks a certificate, and verify throws if the
		// chosen chain fails, which stops context creation.
		final MSCryptoKeyManager keyManager = MSCryptoKeyManager.getInstance();

		keyManager.verify(truststore);

		LOG.info("KeyManager retrieved [manager=" + keyManager + "]");

		final TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");

		tmf.init(truststore);

		final SSLContext sslc = SSLContext.getInstance("TLS");

		// The key manager supplies the client identity, the truststore-based managers judge the
		// server, and a null SecureRandom gives the default source.
		sslc.init(new KeyManager[] { keyManager }, tmf.getTrustManagers(), null);

		return sslc;
	}
}
