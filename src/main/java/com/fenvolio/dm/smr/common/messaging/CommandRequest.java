package com.fenvolio.dm.smr.common.messaging;

// Marker interface for command requests
public interface CommandRequest {

}
