// Stand-in for the phone's JSR-120 messaging API (javax.wireless.messaging), which no registry
// serves: only the members that WarFire.sendSms calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
