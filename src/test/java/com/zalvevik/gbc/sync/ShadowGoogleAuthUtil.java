package com.zalvevik.gbc.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Play services' token fetch, which needs the Play services app: hands out a token
 * for a Google account that AccountManager holds.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
	@Implementation
	protected static String getToken(Context context, String accountName, String scope)
		throws GoogleAuthException {
		// Only accounts of type "com.google" count, so the test must add the account with that
		// type first. Any other name throws, as an unknown account would.
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				return "token:" + accountName + ":" + scope;
			}
		}
		throw new GoogleAuthException("Unknown account " + accountName);
	}
}
