package com.selsatec.chat.logic.profile.photo;

import android.os.Bundle;
import android.view.View;

import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.network.http.HttpRestHelper;

import chat.sendmedia.LocalImagePathHelper;
import chat.sendmedia.SendMediaHelper;

/**
 * Previews a picked image for the profile album; "upload" compresses it into the image directory
 * (the picked file stays as it is), names it by its MD5,
 * uploads it to the album's S3 key and registers it as a photo resource (type 0), then closes
 * with RESULT_OK so the album reloads.
 */
public class PreviewAndUploadActivity extends ImageViewActivity {
    private String fileName;

    @Override
    protected void onSetupViews(Bundle savedInstanceState) {
        super.onSetupViews(savedInstanceState);
        setTitle(getResString(R.string.profile_photo_upload));
        getButtonLayout().setVisibility(View.VISIBLE);
        getSendButton().setVisibility(View.VISIBLE);
        getSendButton().setText(getString(R.string.profile_photo_upload));
        originalOption.setVisibility(View.GONE);
    }

    @Override
    protected void compressAndSend() {
        if (!PreviewAndSendActivity.compressAndRename(this, 0, SendMediaHelper.getTempPicPath(), bitmap, 75,
                (o, arg) -> fileName = (String) arg)) {
            WidgetUtils.showToast(this, getString(R.string.profile_photo_upload_failed), WidgetUtils.ToastType.WARN);
            return;
        }
        LocalImagePathHelper.uploadImage(this, fileName, new Message.SendStatusSecondaryResult() {
            @Override
            public void processing() {
            }

            @Override
            public void processOk() {
                new Thread(() -> {
                    boolean ok = HttpRestHelper.submitResource(null, fileName, "0").isSuccess();
                    runOnUiThread(() -> {
                        if (ok)
                            setResult(RESULT_OK);
                        finish();
                    });
                }).start();
            }

            @Override
            public void processFaild() {
                WidgetUtils.showToast(PreviewAndUploadActivity.this, getString(R.string.profile_photo_upload_failed),
                        WidgetUtils.ToastType.WARN);
            }
        }, true);
    }
}
