// Stand-in for the provisioning proxy library's configuration (see Agent).
package com.calnelio.tsm.agentlibrary.proxy;

import android.content.Context;

public class Configuration {
    Context applicationContext;
    String seReaderName;

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void setSEReaderName(String seReaderName) {
        this.seReaderName = seReaderName;
    }
}
