package com.vc.sdk;

/**
 * Stand-in for the P2P video SDK's account holder (com.vc.sdk, an unidentified native VoIP SDK,
 * not served). myAccount is the account the SDK signed in with.
 */
public class AccountManager {
    public static long myAccount;
}
