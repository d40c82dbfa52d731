package com.lorvinix.sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Reads the user's e-mail from the device's Google account.
 */
public class UserEmailFetcher {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    // Returns the name of the first Google account, or null when there is none
    static String getEmail(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
