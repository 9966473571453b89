// Stand-in for the provisioning proxy library and its TSM server (neither can be had here). Push
// registration is accepted for any token and URL, with no network. An admin push's payload holds
// the commands that the TSM sends to the card, in hex, separated by ';'; a session runs them on
// the configured reader of the secure element stand-in.
package com.calnelio.tsm.agentlibrary.proxy;

import com.calnelio.tsm.agentlibrary.notification.Notification;
import com.calnelio.tsm.agentlibrary.notification.UserInfo;
import com.calnelio.tsm.agentlibrary.notification.UserNotification;
import com.calnelio.tsm.agentlibrary.pushmessage.PushMessage;
import com.calnelio.tsm.secureElementLayer.manager.SEConnectionManager;
import com.calnelio.tsm.secureElementLayer.manager.SESession;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

public class Agent {
    public static final int END_OK = 0;
    public static final int END_CARD_ERROR = 1;
    public static final int END_SE_BUSY = 2;

    private static Agent instance;
    private Configuration configuration;
    private Notification notification;
    private UserNotification userNotification;
    private boolean sessionRunning;

    public static synchronized Agent getInstance(Configuration configuration, Notification notification,
                                                 UserNotification userNotification) {
        if (instance == null) {
            instance = new Agent();
        }
        instance.configuration = configuration;
        instance.notification = notification;
        instance.userNotification = userNotification;
        return instance;
    }

    public boolean registerForPush(ServiceParameters parameters, String pushToken) {
        if (pushToken == null || pushToken.isEmpty() || parameters.url == null || parameters.url.isEmpty()) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                notification.notifyEnd(END_OK);
            }
        }, "AgentRegister").start();
        return true;
    }

    public synchronized boolean notifyIncomingMessage(final PushMessage message) {
        if (sessionRunning) {
            return false;
        }
        sessionRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = runSession(message.getPayload());
                synchronized (Agent.this) {
                    sessionRunning = false;
                }
                notification.notifyEnd(code);
            }
        }, "AgentSession").start();
        return true;
    }

    private int runSession(String payload) {
        SESession session = SEConnectionManager.getInstance().getSESession(configuration.seReaderName);
        try {
            session.acquireLock();
        } catch (SEException e) {
            return END_SE_BUSY;
        }
        try {
            String[] commands = payload == null || payload.trim().isEmpty() ? new String[0] : payload.trim().split("\\s*;\\s*");
            for (int i = 0; i < commands.length; i++) {
                byte[] response = session.exchangeData(hex(commands[i]));
                if (response.length < 2 || response[response.length - 2] != (byte) 0x90 || response[response.length - 1] != 0) {
                    userNotification.notifyUserInfo(new UserInfo("TSM", "Command " + (i + 1) + " refused by the card"));
                    return END_CARD_ERROR;
                }
                userNotification.notifyProgress((i + 1) * 100 / commands.length);
            }
            userNotification.notifyUserInfo(new UserInfo("TSM", commands.length + " commands run on the card"));
            return END_OK;
        } catch (SEException | RuntimeException e) {
            userNotification.notifyUserInfo(new UserInfo("TSM", "Session failed: " + e.getMessage()));
            return END_CARD_ERROR;
        } finally {
            session.releaseLock();
        }
    }

    private static byte[] hex(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
