// Stand-in for the provisioning proxy library's progress notification (see Agent).
package com.calnelio.tsm.agentlibrary.notification;

public interface UserNotification {
    void notifyProgress(int progress);

    void notifyUserInfo(UserInfo info);
}
