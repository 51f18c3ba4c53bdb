/*
 * Plays the app's sound effects through the shared SoundPlayer2 instance. Every play method first
 * checks LoginInfoStore.isSoundEnabled and does nothing when sound is off. The two calling methods
 * create their own looping MediaPlayer and return it, so the caller must stop it; they return null
 * when sound is off, so callers must check. The other methods hand a raw resource to
 * SoundPlayer2.play, and stopPlaying stops that shared player.
 */
package com.selsatec.chat.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.selsatec.chat.R;

import app.common.SoundPlayer2;

public abstract class SoundPlayer {

	public static MediaPlayer playCallingSoundAlt(Context context, String action) {
		if(!LoginInfoStore.isSoundEnabled(context)){
			return null;
		}
		MediaPlayer player = SoundPlayer2.getInstance(context).createPlayer(R.raw.audio_calling2);
		// The player loops until the caller stops it; ownership of the returned player passes to
		// the caller.
		player.setLooping(true);
		player.start();
		return player;
	}

	public static MediaPlayer playCallingSound(Context context, String action) {
		if(!LoginInfoStore.isSoundEnabled(context)){
			return null;
		}
		MediaPlayer player = SoundPlayer2.getInstance(context).createPlayer(R.raw.audio_calling);
		player.setLooping(true);
		player.start();
		return player;
	}

	/** Stops a one-shot sound still playing (e.g. before recording starts). */
	public static void stopPlaying(Context context) {
		// Not gated by the sound setting, so it stops playback even when sound is off.
		SoundPlayer2.getInstance(context).stop();
	}

	public static void playMessageSound(Context context) {
		if(!LoginInfoStore.isSoundEnabled(context)){
			return;
		}
		SoundPlayer2.getInstance(context)
				.play(R.raw.audio_msg);
	}

	public static void playEndSound(Context context) {
		if(!LoginInfoStore.isSoundEnabled(context)){
			return;
		}
		SoundPlayer2.getInstance(context)
				.play(R.raw.audio_playend);
	}

	public static void playPromptSound(Context context) 
	{
		if(!LoginInfoStore.isSoundEnabled(context)){
			return;
		}
		SoundPlayer2.getInstance(context)
				.play(R.raw.audio_prompt);
	}
	
	public static void playJifenSound(Context context){
		if(!LoginInfoStore.isSoundEnabled(context)){
			return;
		}
		SoundPlayer2.getInstance(context)
				.play(R.raw.audio_tojifen);

	}
	
	public static void playVoiceRecordingSound(Context context) {
		if(!LoginInfoStore.isSoundEnabled(context)){
			return;
		}
		SoundPlayer2.getInstance(context)
				.play(R.raw.audio_voice_recording);
	}
	
	public static void playVoiceSendSound(Context context) {
		if(!LoginInfoStore.isSoundEnabled(context)){
			return;
		}
		SoundPlayer2.getInstance(context)
				.play(R.raw.audio_voice_send);
	}
	
	public static void playVoiceStoppedSound(Context context) {	
		if(!LoginInfoStore.isSoundEnabled(context)){
			return;
		}
		SoundPlayer2.getInstance(context)
				.play(R.raw.audio_voice_stoped);
	}
}
