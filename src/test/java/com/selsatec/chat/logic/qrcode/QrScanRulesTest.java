/*
 * Checks AddressParser.parse on scanned text: each chain's URI scheme gives a chain name, and text
 * without a recognised scheme parses to null.
 */
package com.selsatec.chat.logic.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.qrcode.AddressParser;

/** The wallet-address rules of a scanned code (the group card and its scan are in GroupJobsTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QrScanRulesTest {

    @Test
    public void walletAddressesAreRecognisedByChainAndTextIsNot() {
        // An ethereum URI reports chain "evm", and its address comes back without the "?value=1"
        // query that follows it.
        AddressParser.ParsedAddress eth = AddressParser.parse("ethereum:0x52908400098527886E0F7030069857D2E4169EE7?value=1");
        assertEquals("evm", eth.getChain());
        assertEquals("0x52908400098527886E0F7030069857D2E4169EE7", eth.getAddress());
        assertEquals("tron", AddressParser.parse("tron:TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH").getChain());
        assertEquals("solana", AddressParser.parse("solana:HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk?amount=1").getChain());
        // Plain words and whitespace-only input both yield null rather than a parsed address.
        assertNull(AddressParser.parse("hello world"));
        assertNull(AddressParser.parse("  "));
    }
}
