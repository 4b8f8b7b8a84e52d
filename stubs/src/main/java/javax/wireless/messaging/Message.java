/*
 * JSR-120 (Wireless Messaging API) type, written for the emulator: no package on Maven Central
 * serves this API. Only the members the programs call.
 */
package javax.wireless.messaging;

public interface Message {

    String getAddress();

    void setAddress(String address);
}
