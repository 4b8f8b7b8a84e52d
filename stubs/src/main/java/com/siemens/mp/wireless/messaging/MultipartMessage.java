/*
 * Stand-in for the Siemens phone API type com.siemens.mp.wireless.messaging.MultipartMessage (no
 * package serves it): an MMS with its address, subject and parts. Only the members the programs
 * call, and the getters the mms:// stand-in reads when it sends one.
 */
package com.siemens.mp.wireless.messaging;

public interface MultipartMessage {

    String getAddress();

    void setAddress(String address);

    String getSubject();

    void setSubject(String subject);

    void addMessagePart(MessagePart part);

    MessagePart[] getMessageParts();
}
