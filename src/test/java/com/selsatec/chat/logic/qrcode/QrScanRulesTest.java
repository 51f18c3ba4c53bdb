package com.selsatec.chat.logic.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.king.zxing.util.CodeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.decode.DecodeConfig;
import app.qrcode.AddressParser;
import app.qrcode.QrCodeUtils;

/** J124/J125: the group QR card read back from an image with the scan screen's settings, and the routing rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QrScanRulesTest {

    @Test
    public void groupCardImageDecodesToJoinGroupPathAndCode() {
        Bitmap card = CodeUtils.createQRCode(QrCodeUtils.buildJoinGroupUrl("g42", "u7"), 400, null);
        DecodeConfig config = new DecodeConfig();
        config.setHints(DecodeFormatManager.QR_CODE_HINTS).setFullAreaScan(true).setAreaRectRatio(0.8f);
        Result result = new MultiFormatAnalyzer(config).analyze(card);

        QrCodeUtils.ParsedQrCode parsed = QrCodeUtils.parseQrCode(result.getText());
        assertEquals("Pigeon_chat://join_group/", parsed.getPath());
        assertEquals("g42_u7", parsed.getCode());
        assertEquals(true, QrCodeUtils.isJoinGroupUrl(parsed.getPath()));
    }

    @Test
    public void walletAddressesAreRecognisedByChainAndTextIsNot() {
        AddressParser.ParsedAddress eth = AddressParser.parse("ethereum:0x52908400098527886E0F7030069857D2E4169EE7?value=1");
        assertEquals("evm", eth.getChain());
        assertEquals("0x52908400098527886E0F7030069857D2E4169EE7", eth.getAddress());
        assertNull(AddressParser.parse("hello world"));
        assertNull(AddressParser.parse("  "));
    }
}
