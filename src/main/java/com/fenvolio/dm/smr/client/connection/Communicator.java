package com.fenvolio.dm.smr.client.connection;

import com.fenvolio.dm.smr.common.SMRException;
import com.fenvolio.dm.smr.common.messaging.WireMessage;

import java.security.KeyStoreException;

/**
 * Communication interface through which an application exchanges
 * messages with the SMR.
 */
public interface Communicator {

    /**
     * Connects to the SMR and registers the application's identity.
     * @throws KeyStoreException if the security provider cannot be configured
     * @throws SMRException if no connection can be established
     */
    void connect() throws KeyStoreException, SMRException;

    /**
     * Disconnects from the SMR.
     */
    void disconnect();

    /**
     * @return true if connected to the SMR
     */
    boolean isConnected();

    /**
     * Sends a message to the SMR.
     * @param message the message to send
     */
    void send(WireMessage message);

    /**
     * @param listener listener to notify of messages and failures
     */
    void addListener(Listener listener);

    /**
     * @param listener listener no longer to notify
     */
    void removeListener(Listener listener);

    /**
     * Removes every listener.
     */
    void removeAllListeners();
}
