// Stand-in for the wallet app's service (another app provides it on a phone): it answers
// checkServiceEligibility from the services it was given, each a Bundle with resultCode,
// eligibilityResult, nonEligibleReason and msisdn; an unknown service gets result code -100.
// Bind it as the component com.vodafone.mwallet/com.skcc.wallet.framework.service.WalletRemoteService.
package com.skcc.wallet.framework.service;

import android.os.Bundle;

import com.vodafone.mwallet.api.IWalletRemoteService;

import java.util.Map;

public class WalletRemoteService extends IWalletRemoteService.Stub {
    public static final int RESULT_UNKNOWN_SERVICE = -100;

    private final Map<String, Bundle> services;

    public WalletRemoteService(Map<String, Bundle> services) {
        this.services = services;
    }

    @Override
    public Bundle checkServiceEligibility(String serviceId) {
        Bundle result = services.get(serviceId);
        if (result == null) {
            result = new Bundle();
            result.putInt("resultCode", RESULT_UNKNOWN_SERVICE);
        }
        return new Bundle(result);
    }
}
