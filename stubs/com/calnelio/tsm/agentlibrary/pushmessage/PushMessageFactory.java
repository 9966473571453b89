// Stand-in for the provisioning proxy library's push message factory (see Agent).
package com.calnelio.tsm.agentlibrary.pushmessage;

public class PushMessageFactory {
    public static PushMessage createPushMessage(String payload, String context) {
        return new PushMessage(payload, context);
    }
}
