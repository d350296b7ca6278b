/*
 * Stand-in for the sms:// connection, which MicroEmulator does not have. MicroEmulator's
 * Connector maps the scheme "sms" to the class org.microemu.cldc.sms.Connection.
 *
 * It is a BILLING stand-in: in this game every SMS is a paid purchase. send() fails with an
 * IOException ("unpaid") unless a test has set deliveryAllowed itself; nothing in the game or
 * its build sets it. Every send records the address and text it was asked to send, for tests.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** Set only by tests: lets send() deliver (the purchase succeeds). */
    public static boolean deliveryAllowed;

    /** Address and text of the last send() call, delivered or not. */
    public static String sentAddress;
    public static String sentText;

    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        url = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text msg = new Text();
        msg.address = address;
        return msg;
    }

    public void send(Message msg) throws IOException {
        sentAddress = msg.getAddress();
        sentText = ((TextMessage) msg).getPayloadText();
        if (!deliveryAllowed) {
            throw new IOException("unpaid");
        }
    }

    public Message receive() throws IOException {
        throw new IOException("receive not supported");
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address;
        String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
