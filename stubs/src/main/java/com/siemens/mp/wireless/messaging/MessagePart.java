/*
 * Stand-in for the Siemens phone API class com.siemens.mp.wireless.messaging.MessagePart (no
 * package serves it): one part of an MMS, its content and how it is labelled. Only the members the
 * programs call, and the getters the mms:// stand-in reads when it writes a message out.
 */
package com.siemens.mp.wireless.messaging;

public class MessagePart {

    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation,
            String enc) {
        if (contents == null || mimeType == null || contentId == null) {
            throw new IllegalArgumentException("contents, MIME type and content id are needed");
        }
        this.content = contents;
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = enc;
    }

    public int getLength() {
        return content.length;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }
}
