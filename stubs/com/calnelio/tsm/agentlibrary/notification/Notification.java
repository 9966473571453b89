// Stand-in for the provisioning proxy library's end notification (the library and its TSM server
// can't be had here): code 0 is success, 2 a busy secure element, 1 a command the card refused.
package com.calnelio.tsm.agentlibrary.notification;

public interface Notification {
    void notifyEnd(int code);
}
