/*
 * Wraps a ProfileVoiceRecorder in a transparent, bottom-aligned dialog and hands each encoded
 * recording to the subclass's onRecorded. The recorder is built in onCreate, which Android runs on
 * the first show, so show can start recording right after super.show. hide and dismiss both stop
 * and reset the recording. The recorder's dismissPopup only hides the dialog, so the same dialog
 * can be shown again.
 */
package com.selsatec.chat.logic.profile.voice;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.selsatec.chat.R;

/**
 * 录制个人语音的对话框。
 *
 * @see ProfileVoiceRecorder
 */
public abstract class UploadPVoiceDialog extends AppCompatDialog
{
    private Activity activity = null;
    protected ProfileVoiceRecorder recorder = null;

    /**
     * <p>
     * 这是一个无UI的钩子方法，当recorder准备就绪后就会被调用（参见
     * {@link ProfileVoiceRecorder#onVoiceReady(String)} ）。
     *
     * @param voicePath 录制并通过编码后的语音文件全路径
     */
    protected abstract void onRecorded(String voicePath);

    private void init()
    {
        // setupRecorder sets the content view first, so onSetup can already look up the dialog's
        // views.
        setupRecorder();

        onSetup();
    }

    /**
     * 通过本方法的回调，就可以对Dialog中的UI等做一些初始化了。
     */
    protected void onSetup(){}

    protected void setupRecorder()
    {
        this.setContentView(R.layout.main_more_profile_pvoice_recording_popup);

        // 不允许点击外部区域关闭本对话框
        this.setCanceledOnTouchOutside(false);

        // The recorder finds its views through this dialog and closes it with hide, which keeps
        // the dialog for reuse.
        this.recorder = new ProfileVoiceRecorder(this.activity) {

            @Override
            public void dismissPopup()
            {
                UploadPVoiceDialog.this.hide();
            }

            @Override
            protected View findViewById(int id)
            {
                return UploadPVoiceDialog.this.findViewById(id);
            }

            @Override
            protected void onVoiceReady(String encodedAudioFilePath)
            {
                UploadPVoiceDialog.this.onRecorded(encodedAudioFilePath);
            }
        };
    }

    public UploadPVoiceDialog(Activity activity)
    {
        super(activity);

        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.BOTTOM);

        init();
    }

    @Override
    public void show()
    {
        super.show();
        // Recording starts every time the dialog is shown, including reopenings after hide.
        this.recorder.startRecording();
    }

    @Override
    public void hide()
    {
        super.hide();
        this.recorder.stopAndResetRecording(false);
    }

    @Override
    public void dismiss() {

        this.recorder.stopAndResetRecording(false);
        super.dismiss();
    }
}
