/*
 * Stand-in for the sign-in service's account manager: the account is the first one
 * that android.accounts.AccountManager holds on the device.
 */
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class MAPAccountManager {

    private final Context mContext;

    public MAPAccountManager(Context context) {
        mContext = context;
    }

    /** The name of the device's first account, null when there is none. */
    public String getAccount() {
        Account[] accounts = AccountManager.get(mContext).getAccounts();
        return accounts.length == 0 ? null : accounts[0].name;
    }
}
