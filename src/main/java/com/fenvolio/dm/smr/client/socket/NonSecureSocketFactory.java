/*
 * Creates plain, unencrypted sockets to the configured host and port, or returns the proxy tunnel
 * socket when the configuration asks for proxying.
 */
package com.fenvolio.dm.smr.client.socket;

import com.fenvolio.dm.smr.common.Config;
import com.fenvolio.dm.util.logging.Logger;

import java.net.Socket;

public final class NonSecureSocketFactory extends AbstractSocketFactory
{
	private static final Logger LOG = Logger.getLogger(NonSecureSocketFactory.class);
	private static final long serialVersionUID = 1L;
	public static final String VERSION_ID = "$Id: NonSecureSocketFactory.java 54546 2007-09-17 12:04:39Z devuser $";

	/**
	 * Sets no configuration, so setConfig must run before doCreate, which reads config.
	 */
	NonSecureSocketFactory()
	{
	}

	public NonSecureSocketFactory(Config config) throws Exception
	{
		setConfig(config);
	}

	protected Socket doCreate() throws Exception
	{
		if (config.isProxying())
		{
			// The tunnel socket is returned as it is, with no TLS layered over it.
			return proxyTunnelConnect(null);
		}
		else
		{
			return new Socket(config.getHost(), config.getPort());
		}
	}
}
