package com.leon.funwallet;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.security.keystore.UserNotAuthenticatedException;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.common.ChatWalletHelper;
import com.example.common.KeyServiceException;
import com.leon.funwallet.tokenSupport.DisplayUtils;
import com.leon.funwallet.tokenSupport.QRUtils;
import com.leon.funwallet.util.LtrTextUtils;

public class SeedSubActivity extends BaseActivity {

    // QR code views
    private ImageView ivQrCode;
    private TextView tvQrCodeText;

    /**
     * Generate and display QR code
     */
    private void generateQrCode(String seedPhrase) {
        try {
            // Calculate appropriate size based on screen dimensions
            Point screenSize = DisplayUtils.getScreenResolution(this);
            // The QR code is sized to 80% of the screen width. For example, a 1080 px wide screen
            // gives 864 px.
            int imageSize = (int) (screenSize.x * 0.8F); // Use 80% of screen width

            // Cap at a maximum size
            imageSize = Math.min(imageSize, 1900);

            Bitmap qrBitmap = QRUtils.createQRImage(this, seedPhrase, imageSize);
            ivQrCode.setImageBitmap(qrBitmap);

            // Add animation
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            ivQrCode.startAnimation(fadeIn);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hide text and show QR code
     */
    private void showQrCode() {
        ivQrCode.setVisibility(View.VISIBLE);
        // INVISIBLE, not GONE, keeps the text's space in the layout. Nothing here hides the QR
        // code again once it is shown.
        tvQrCodeText.setVisibility(View.INVISIBLE);
    }

    /**
     * Set click listeners
     */
    private void setClickListeners() {
        // Click on text to show QR
        tvQrCodeText.setOnClickListener(v -> showQrCode());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seed_sub);
        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));
        toolbar();
        toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
        setTitle("");

        Button btnWroteDown = findViewById(R.id.seed_wrote_down_button);
        TextView tvTitle = findViewById(R.id.text_title);
        TextView tvDetail = findViewById(R.id.text_detail);

        btnWroteDown.setOnClickListener(v -> {
            // RESULT_OK is set only through this button. Leaving any other way keeps the default
            // result.
            setResult(RESULT_OK);
            finish();
        });

        TextView tvSeedWords = findViewById(R.id.tv_seed_words);
        String seedWords = "";
        ChatWalletHelper helper = new ChatWalletHelper(this);
        // A key store failure is rethrown unchecked, so onCreate fails instead of showing an empty
        // phrase. A lapsed authentication closes the screen, back to the seed start, whose button
        // asks for it again.
        try {
            seedWords = helper.unpackMnemonic();
        } catch (KeyServiceException e) {
            throw new RuntimeException(e);
        } catch (UserNotAuthenticatedException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        tvSeedWords.setText(LtrTextUtils.forceLtrText(seedWords));

        // Initialize QR code views
        tvQrCodeText = findViewById(R.id.iv_seed_qr_code_text);
        ivQrCode = findViewById(R.id.iv_seed_qr_code);

        LtrTextUtils.forceLtrTextViewIfArabic(tvTitle, this);
        LtrTextUtils.forceLtrTextViewIfArabic(tvDetail, this);
        LtrTextUtils.forceLtrTextViewIfArabic(tvSeedWords, this);
        LtrTextUtils.forceLtrTextViewCenterIfArabic(tvQrCodeText, this);
        LtrTextUtils.forceLtrTextViewCenterIfArabic(btnWroteDown, this);

        // Generate QR code for seed phrase
        generateQrCode(seedWords);

        // Set click listeners
        setClickListeners();

    }

}
