package com.selsatec.chat.utils;

import android.content.Context;

import app.common.AudioPlayer;

/**
 * Audio player whose stop observer is set after construction (setStopObserver).
 */
public class SoundStopObserver extends AudioPlayer {
    public SoundStopObserver(Context context, boolean isSingleton) {
        super(context, isSingleton);
    }
}
