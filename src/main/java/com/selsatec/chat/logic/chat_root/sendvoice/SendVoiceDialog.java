/*
 * Shows a dialog, anchored to the bottom of the window with a transparent background, that hosts a
 * voice-recording panel for one chat and ties recording to the dialog's visibility. onCreate sets
 * up the window and calls initDialog, which inflates the layout, builds the panel and then runs
 * the afterSetup hook. show starts recording, while hide and dismiss stop it with false. The panel
 * finds its views through the dialog and dismisses the dialog from resetView, so closing the panel
 * also stops recording.
 */
package com.selsatec.chat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.selsatec.chat.R;

import app.voice.VoiceRecordPanel;

/**
 * 发送语音框.
 */
public class SendVoiceDialog extends AppCompatDialog
{
 
    private Activity activity;
    private String chatId;
    private String chatName;
    /** 显示的具体处理对象。 */
    protected VoiceRecordPanel voicePopup;
    
    /**
     * 后续增加的初始化方法可以考虑直接添加到本方法末尾，也可作为protected方法提供给重写。
     */
    private void initDialog(){
    	setupPopup();
    	afterSetup();
    }
    
    /**
     * Empty hook that runs right after setupPopup, when voicePopup already exists; subclasses
     * override it to add their own setup.
     */
    protected void afterSetup()
    {}
    
    protected void setupPopup() {
    	setContentView(R.layout.chatting_list_view_voice_recording_popup);

        setCanceledOnTouchOutside(false);
 
    	voicePopup = new VoiceRecordPanel(activity
    		, chatId, chatName){
			@Override
			public void resetView() {
				// 关闭本对话框
				SendVoiceDialog.this.dismiss();
			}

			@Override
			protected View findView(int id)
			{
				return SendVoiceDialog.this.findViewById(id);
			}};
	}
    
    @Override
    public void dismiss()
    {
        if (voicePopup != null)
            voicePopup.stopRecording(false);
        super.dismiss();
    }
    
    @Override
    public void hide()
    {
    	super.hide();
    	if (voicePopup != null)
    		voicePopup.stopRecording(false);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().setGravity(Gravity.BOTTOM); // 窗口显示在底部
		initDialog();
    }
    
    @Override
    public void show()
    {
    	super.show();
		// The first super.show() runs onCreate, which builds voicePopup, so the panel exists by
		// the time recording starts.
		voicePopup.startRecording();
    }
    
    protected SendVoiceDialog(Activity activity, String chatId, String chatName)
    {
    	super(activity);
    	this.activity = activity;
    	this.chatId = chatId;
    	this.chatName = chatName;
    }
}
