// Stand-in for the provisioning proxy library's push message (see Agent): the payload and the
// context of an admin push.
package com.calnelio.tsm.agentlibrary.pushmessage;

public class PushMessage {
    private final String payload;
    private final String context;

    PushMessage(String payload, String context) {
        this.payload = payload;
        this.context = context;
    }

    public String getPayload() {
        return payload;
    }

    public String getContext() {
        return context;
    }
}
