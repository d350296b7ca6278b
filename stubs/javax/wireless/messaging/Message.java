/*
 * Stand-in for JSR-120 (Wireless Messaging API), which the emulator lacks: only the members the
 * game's sendSms code compiles against.
 */
package javax.wireless.messaging;

import java.util.Date;

public interface Message {
    String getAddress();

    void setAddress(String address);

    Date getTimestamp();
}
