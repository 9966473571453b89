// Stand-in for the provisioning proxy library's service parameters (see Agent).
package com.calnelio.tsm.agentlibrary.proxy;

public class ServiceParameters {
    String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
