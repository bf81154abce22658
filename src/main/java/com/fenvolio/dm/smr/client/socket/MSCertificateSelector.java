package com.fenvolio.dm.smr.client.socket;

import java.util.Map;

/**
 * Interface which reveals how aliases for the MS certificates are chosen.
 * <p />
 * Implemented by certificate selectors.
 */
public interface MSCertificateSelector {
	
	/**
	 * Select the most appropriate message server certificate.
	 * 
	 * @param context is the current context, this may contain information about
	 * the MS which is used to select the most appropriate server certificate.
	 * 
	 * @return the alias of the certificate to use. 
	 **/
	String select ( final Map context );
}
