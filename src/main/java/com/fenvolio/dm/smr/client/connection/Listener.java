package com.fenvolio.dm.smr.client.connection;

import com.fenvolio.dm.smr.common.messaging.WireMessage;

/**
 * Notified by a Communicator of the messages it receives from the SMR
 * and of the failures that end its connection.
 */
public interface Listener {

    /**
     * @param message a message received from the SMR
     */
    void onMessage(WireMessage message);

    /**
     * @param e the failure that ended the connection
     */
    void onException(Exception e);
}
