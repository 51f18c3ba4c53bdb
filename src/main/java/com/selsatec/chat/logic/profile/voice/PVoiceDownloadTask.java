/*
 * Runs a voice file through VoiceSender.checkAndRenameVoice and, when that reports success, plays
 * the send sound and passes the resulting path to the subclass's onVoiceChecked. The path arrives
 * through an Observer and is kept in resultPath until that callback.
 */
package com.selsatec.chat.logic.profile.voice;

import android.content.Context;

import app.voice.VoiceSender;

import com.selsatec.chat.utils.SoundPlayer;

import java.util.Observable;
import java.util.Observer;

/**
 * 检查并重命名语音文件，成功后播放提示音并回调结果路径。
 */
public abstract class PVoiceDownloadTask
{
    private Context context = null;
    private String fileName = null;
    private long size = 0;

    // 检查成功后得到的最终文件路径
    private String resultPath = null;

    public PVoiceDownloadTask(Context context, String fileName, long size)
    {
        this.context = context;
        this.fileName = fileName;
        this.size = size;
    }

    public void start()
    {
        if(VoiceSender.checkAndRenameVoice(this.context, this.fileName, this.size, 1L, new Observer()
        {
            @Override
            public void update(Observable o, Object arg)
            {
                resultPath = (String)arg;
            }
        }))
        {
            SoundPlayer.playVoiceSendSound(context);

            // resultPath is read only after checkAndRenameVoice has returned, so it holds whatever
            // the observer stored by then, or null if it stored nothing.
            onVoiceChecked(resultPath);
        }
    }

    protected abstract void onVoiceChecked(String voiceFileFullPath);

}
