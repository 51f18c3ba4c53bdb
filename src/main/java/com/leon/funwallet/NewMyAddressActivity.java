/*
 * Shows the account's receive address for the chain named in the intent, draws it as a QR code
 * sized to the screen, and copies it to the clipboard on request.
 */
package com.leon.funwallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.DisplayUtils;
import com.leon.funwallet.tokenSupport.QRUtils;

/** Receive screen: the account's address on the chain of the "chainName" extra, its QR and a copy button. */
public class NewMyAddressActivity extends BaseActivity {

    /**
     * TRON, TON and Solana each have their own address. Any other name, null included, gets the
     * Ethereum address, so the EVM chains share it.
     */
    static String addressForChain(String chainName) {
        if (Constants.chainNameTRON.equals(chainName)) return Constants.addressTRON;
        if (Constants.chainNameTON.equals(chainName)) return Constants.addressTON;
        if (Constants.chainNameSOLANA.equals(chainName)) return Constants.addressSOLANA;
        return Constants.addressETH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_my_address);
        toolbar();
        String chainName = getIntent().getStringExtra("chainName");
        setTitle(chainName != null ? chainName : "");
        String address = addressForChain(chainName);

        TextView addressView = findViewById(R.id.tv_address);
        addressView.setText(address);
        ImageView qrView = findViewById(R.id.iv_qr_code);
        // The QR side is sixty percent of the screen width, with a floor of 64 px: a 1080 px
        // screen gives 648, and a 100 px screen gives 60, which is raised to 64.
        int size = (int) (DisplayUtils.getScreenResolution(this).x * 0.6f);
        qrView.setImageBitmap(QRUtils.createQRImage(this, address, Math.max(size, 64)));

        findViewById(R.id.btn_copy_address).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies the address captured in onCreate, not whatever the text view shows at tap
            // time.
            clipboard.setPrimaryClip(ClipData.newPlainText("address", address));
            Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
        });
    }
}
