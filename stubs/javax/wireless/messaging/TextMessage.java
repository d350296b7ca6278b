/*
 * Stand-in for JSR-120 (Wireless Messaging API), which the emulator lacks.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String data);
}
