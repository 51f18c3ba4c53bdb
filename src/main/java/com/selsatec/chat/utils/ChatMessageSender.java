/*
 * An AudioPlayer whose observer plays the voice-stopped sound, subject to the sound setting, each
 * time the observer is notified; the observable and argument are ignored.
 */
package com.selsatec.chat.utils;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

import app.common.AudioPlayer;

/**
 * 音频播放器，其观察者回调时播放“语音停止”提示音.
 */
public class ChatMessageSender extends AudioPlayer {

    private static Observer createStopSoundObserver(Context ctx) {
        return (Observable observable, Object arg) -> {
            playStopSound(ctx, observable, arg);
        };
    }

    private static void playStopSound(Context ctx, Observable observable, Object arg) {
        SoundPlayer.playVoiceStoppedSound(ctx);
    }

    public ChatMessageSender(Context context, boolean isSingleton) {
        // The observer comes from a static factory because no instance member can be used before
        // super() returns.
        super(context, isSingleton, createStopSoundObserver(context));
    }
}
