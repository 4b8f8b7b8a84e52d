/*
 * Stand-in for the phone's JSR-120 text message (javax.wireless.messaging.TextMessage, no package
 * serves it): an address and a text.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.TextMessage;

public class SmsMessage implements TextMessage {

    private String address;
    private String text;

    SmsMessage(String address, String text) {
        this.address = address;
        this.text = text;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
