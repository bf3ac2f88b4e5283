// Stand-in for the phone's SMS channel, the game's billing channel: MicroEmulator opens sms://
// URLs through this class. It answers unpaid: send fails unless a test's own call sets
// delivering, and then the message is only recorded in sent.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    public static boolean delivering = false;
    public static final Vector sent = new Vector();

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    /**
     * The type is ignored and every call gives a text message, unlike JSR-120, where an unknown
     * type throws IllegalArgumentException.
     */
    public Message newMessage(String type) {
        return new TextMessage() {
            private String address;
            private String text;

            public void setAddress(String address) {
                this.address = address;
            }

            public String getAddress() {
                return this.address;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getPayloadText() {
                return this.text;
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!delivering) {
            throw new IOException("message not sent");
        }
        sent.addElement(message);
    }

    /**
     * Does nothing, so this connection still sends after close; in JSR-120, send on a closed
     * connection throws IOException.
     */
    public void close() {
    }
}
