// Stand-in for the phone's JSR-120 messaging API (javax.wireless.messaging), which no registry
// serves: only the members that WarFire.sendSms calls.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);

    String getAddress();
}
