/*
 * Stand-in for JSR-120 (Wireless Messaging API), which the emulator lacks. The emulator's
 * sms:// connection (org.microemu.cldc.sms.Connection, also a stand-in) implements it.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    Message newMessage(String type, String address);

    void send(Message msg) throws IOException, InterruptedIOException;

    Message receive() throws IOException, InterruptedIOException;

    int numberOfSegments(Message msg);
}
