/*
 * Stand-in for the Siemens phone API type com.siemens.mp.wireless.messaging.MessageConnection (no
 * package serves it): the connection Connector.open("mms://<number>") returns. Only the members
 * the programs call; org.microemu.cldc.mms.Connection implements it.
 */
package com.siemens.mp.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    /** A new message to send on this connection; "multipart" gives a MultipartMessage. */
    MultipartMessage newMessage(String type);

    void send(MultipartMessage message) throws IOException;
}
