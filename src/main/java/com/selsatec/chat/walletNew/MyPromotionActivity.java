/*
 * Shows the local user's promotion page: nickname, a shortened wallet address, an avatar and a QR
 * code that encodes the share link, plus a title-bar button that opens a bottom share menu.
 * onCreate sets the layout and adds the title-bar button before initView wires the views, and
 * initView relies on that order. A debounced click opens a new SharePopMenu, whose item clicks go
 * to onSharePopMenuClick, which either sends the link as plain text or calls shareQrCode.
 * shareQrCode reads back the bitmap that initView put into qrImageView, writes it to the cache
 * directory and shares it through a content URI.
 */
package com.selsatec.chat.walletNew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.DisplayUtils;
import com.leon.funwallet.tokenSupport.QRUtils;
import com.tencent.qcloud.tuicore.util.ToastUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import app.common.BitmapLoader;
import app.common.FileOpener;

/**
 * 我的推广
 */
public class MyPromotionActivity extends MyPromotionBaseActivity {

    private TextView userNameView;
    private TextView walletAddressView;
    private TextView scanTipsView;
    private ImageView qrImageView;
    private CircleImageView avatarView;
    /**
     * Side length in pixels for the generated QR bitmap, set in initView to 80% of the screen
     * width.
     */
    private int qrSize ;

    private Button promotionButton = null;
    private SharePopMenu sharePopMenu = null;
    private String shareUrl="https://www.share-link.example/";

    /**
     * Static, so the debounce window is shared by every instance of this activity, not kept per
     * screen.
     */
    private static long lastClickTime;
    /**
     * Returns true for a click less than 1000 ms after the last accepted one; a rejected click
     * does not move the timestamp. Example: clicks at 0, 500 and 1100 ms give false, true, false,
     * because 1100 is measured from 0. A zero or negative interval counts as a new accepted click.
     */
    private boolean isRapidClick() {
        long currentTIme = System.currentTimeMillis();
        long timeInterval = currentTIme - lastClickTime;
        if (0 < timeInterval && timeInterval < 1000) {
            return true;
        }
        lastClickTime = currentTIme;
        return false;
    }

    private void onSharePopMenuClick(View v){
        // The menu is dismissed before dispatching, so it closes for every button, including ids
        // the switch ignores.
        sharePopMenu.dismiss();
        switch (v.getId()) {
            case R.id.share_popmenu_dialog_btn_ok:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                intent.setType("text/plain");
                // The link is passed both as the shared text and as the chooser title.
                startActivity(Intent.createChooser(intent, shareUrl));
                break;
            case R.id.share_popmenu_dialog_btn_share_qr:
                shareQrCode();
                break;
        }
    }

    /**
     * 分享二维码图片
     */
    private void shareQrCode(){
        // Any exception from the steps below is caught, logged and shown in a toast, so a failed
        // share never escapes to the caller.
        try {
            Drawable drawable = qrImageView.getDrawable();
            // Only a BitmapDrawable can be turned back into a bitmap; initView sets one through
            // setImageBitmap.
            if (drawable == null || !(drawable instanceof BitmapDrawable)) {
                ToastUtil.toastShortMessage(getString(R.string.error_fail_generate_qr));
                return;
            }

            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap == null) {
                ToastUtil.toastShortMessage(getString(R.string.error_fail_generate_qr));
                return;
            }

            // 保存二维码图片到缓存目录
            java.io.File cacheDir = getCacheDir();
            // The timestamp in the name gives each share its own file, so an earlier shared file
            // is not overwritten.
            java.io.File shareQrFile = new java.io.File(cacheDir, "share_qr_code_" + System.currentTimeMillis() + ".jpg");

            boolean saved = BitmapLoader.saveBitmapToFile(bitmap, 90, shareQrFile);
            // The exists check also catches a save that reported success but left no file.
            if (!saved || !shareQrFile.exists()) {
                ToastUtil.toastShortMessage("保存二维码图片失败");
                return;
            }

            // 使用 FileOpener 获取 content URI
            Uri shareQrUri = FileOpener.getFileUri(this, shareQrFile);
            if (shareQrUri == null) {
                ToastUtil.toastShortMessage("获取图片URI失败");
                return;
            }

            // 调用系统分享
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareQrUri);
            // Lets the app picked in the chooser read the content URI without needing its own
            // storage access.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_qr_code_tips)));

        } catch (Exception e) {
            Log.e("MyPromotionActivity", "分享二维码失败", e);
            ToastUtil.toastShortMessage("分享二维码失败: " + e.getMessage());
        }
    }

    /**
     * Bottom sheet built from the share layout; the second resource id is passed to the base class
     * together with the layout.
     */
    private class SharePopMenu extends BottomSheetPopup {
        private Button okButton;
        private Button cancelButton;

        public SharePopMenu(Activity context, View.OnClickListener clickListener) {
            super(context, clickListener, R.layout.share_activity_popmenu_dialog, R.id.share_popmenu_dialog_pop_layout);
        }

        @Override
        protected void bindContentView(View view) {
            okButton = (Button) view.findViewById(R.id.share_popmenu_dialog_btn_ok);
            Button shareQrButton = (Button) view.findViewById(R.id.share_popmenu_dialog_btn_share_qr);
            cancelButton = (Button) view.findViewById(R.id.share_popmenu_dialog_btn_cancel);
            // Cancel uses the base class listener, while the action buttons below use the
            // activity's listener, which routes to onSharePopMenuClick.
            cancelButton.setOnClickListener(getClickListener());
            okButton.setOnClickListener(clickListener);
            // The QR share button is looked up optionally; the ok and cancel buttons are used
            // without a null check and must exist in the layout.
            if (shareQrButton != null) {
                shareQrButton.setOnClickListener(clickListener);
            }
        }
    }

    public void showSharePopMenu(){
        View.OnClickListener itemsOnClick = new View.OnClickListener() {
            public void onClick(View v) {
                onSharePopMenuClick(v);
            }
        };

        // The avatar view only serves as the anchor the popup window attaches to; placement comes
        // from the gravity flags.
        View parentView = MyPromotionActivity.this.findViewById(R.id.self_icon);
        // A new menu is built on each call and replaces the previous reference.
        sharePopMenu = new SharePopMenu(MyPromotionActivity.this, itemsOnClick);
        sharePopMenu.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Must run after setContentView and after promotionButton is assigned, since it calls
     * setOnClickListener on that button and looks views up by id.
     */
    private void initView(){
        promotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRapidClick()){
                    return;
                }
                showSharePopMenu();
            }
        });

        qrSize = (int) (DisplayUtils.getScreenResolution(this).x * 0.8F);

        userNameView = (TextView)findViewById(R.id.user_name);
        scanTipsView = (TextView)findViewById(R.id.scan_tips);

        UserEntity localUser = MyApplication.getInstance().getCoreManager().getLocalUser();
        if (localUser != null) {
            userNameView.setText(localUser.getNickname());
        }

        walletAddressView = (TextView)findViewById(R.id.wallet_address);
        scanTipsView.setText(getString(R.string.download_tips));
        // Keeps the first and last six characters around an ellipsis; a 42-character value becomes
        // 6 + 3 + 6 = 15 characters. Values shorter than six characters make substring throw.
        String shortAddress = Constants.addressETH.substring(0, 6) + "..." +
                Constants.addressETH.substring(Constants.addressETH.length()-6);
        walletAddressView.setText(shortAddress);

        // 没有头像文件时显示生成的头像，否则加载头像文件
        avatarView = (CircleImageView) findViewById(R.id.self_icon);
        final com.selvanor.chat.http.logic.dto.UserEntity me =
                MyApplication.getInstance().getCoreManager().getLocalUser();
        
        if (me != null) {
            // The generated avatar is built from the first letter of the nickname and the user
            // uid, and is used either as the final image or as the placeholder.
            Bitmap bmpDefaultAvatar = AvatarGenerator.generateAvatar(
                    AvatarGenerator.firstLetter(me.getNickname()),
                    me.getUser_uid()
            );
            
            String userAvatarFileName = me.getUserAvatarFileName();
            if (TextUtils.isEmpty(userAvatarFileName)) {
                // 没有头像文件，直接显示生成的头像
                avatarView.setImageBitmap(bmpDefaultAvatar);
            } else {
                // 有头像文件，使用 AvatarLoader 加载，生成的头像或默认头像作为占位图
                Drawable defaultDrawable = bmpDefaultAvatar != null
                        ? new BitmapDrawable(getResources(), bmpDefaultAvatar)
                        : ContextCompat.getDrawable(this, com.selsatec.chat.R.drawable.default_avatar_yuan_70_3x);
                
                AvatarLoader.loadS3Avatar(
                        this,
                        me.getUser_uid(),
                        userAvatarFileName,
                        avatarView,
                        0,
                        defaultDrawable,
                        true,
                        false
                );
            }
        }


        qrImageView = (ImageView)findViewById(R.id.qr_image);
        // The white background keeps the QR code readable where the bitmap leaves pixels
        // transparent.
        qrImageView.setBackgroundResource(R.color.white);
        qrImageView.setImageBitmap(QRUtils.createQRImage(this,shareUrl, qrSize));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before getTitleBar() is called below.
        titleBarId = R.id.promotion_title_bar;
        setContentView(R.layout.activity_my_promotion);
        setTitle(R.string.title_my_promotion);
        promotionButton = getTitleBar().addRightButton(R.drawable.morn_btn);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
