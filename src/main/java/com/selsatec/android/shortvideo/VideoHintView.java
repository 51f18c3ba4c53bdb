/*
 * Wraps the hint widgets of the short video player screen, which are looked up once from the
 * activity when the object is built, and offers setters that each return this so calls can be
 * chained. setHintImage records whether the chosen image counts as empty, and setHintState reads
 * that record when it hides the progress bar to decide whether the icon comes back. The icon is
 * kept hidden while the progress bar is showing.
 */
package com.selsatec.android.shortvideo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.chat.R;

class VideoHintView {
	/**
	 * 封装了短视频播放界面中提示区域的UI控件。
	 */
	
	private ShortVideoPlayerActivity activity;
	
	private void bindViews() {
		noVideoLayout = (ViewGroup) activity.findViewById(R.id.common_short_video_player_ac_noVideoLL);
		hintIcon = (ImageView) activity.findViewById(R.id.common_short_video_player_ac_viewHintIco);
		progressBar = (ProgressBar) activity.findViewById(R.id.common_short_video_player_ac_progressBar);
		hintText = (TextView) activity.findViewById(R.id.common_short_video_player_ac_viewHintText);
	}
	
	/**
	 * Returns -1 when the layout has no progress bar, so a caller can tell a missing bar from a
	 * real progress of 0.
	 */
	public int getProgress() {
		return progressBar != null ? progressBar.getProgress() : -1;
	}
	
	public VideoHintView setHintImage(int resid) {
		if (hintIcon != null) {
			hintIcon.setImageResource(resid);
			// Both 0 and the null_pic placeholder count as no image, and setHintState later relies
			// on this flag.
			hintIconEmpty = resid == 0 || resid == R.drawable.null_pic;
			//进度条正在显示、或图片资源为空时，隐藏提示图标
			if ((progressBar != null && progressBar.getVisibility() == View.VISIBLE)
					|| resid == 0 || resid == R.drawable.null_pic)
			{
				hintIcon.setVisibility(View.GONE);
			}
			else {
				hintIcon.setVisibility(View.VISIBLE);
			}
		}
		return this;
	}
	
	public VideoHintView setProgress(int progress) {
		if (progressBar != null)
			progressBar.setProgress(progress);
		return this;
	}
	
	/**
	 * Unlike the other setters this has no null check, so it needs bindViews to have found the
	 * text view.
	 */
	public VideoHintView setHintText(String msg) {
		hintText.setText(msg);
		return this;
	}

	/**
	 * Showing the no-video layout also hides the activity's video container, but hiding the layout
	 * leaves the container as it is.
	 */
	public VideoHintView setNoVideoVisible(boolean visible) {
		if (visible) {
			activity.videoContainer.setVisibility(View.GONE);
			noVideoLayout.setVisibility(View.VISIBLE);
		}
		else {
			noVideoLayout.setVisibility(View.GONE);
		}
		return this;
	}
	
	/**
	 * Example: setHintState(false, true) hides the no-video layout, shows the progress bar and
	 * hides the icon.
	 */
	public VideoHintView setHintState(boolean isNoVideo, boolean showProgress) {
		setNoVideoVisible(isNoVideo);
		if (showProgress) {
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			if (hintIcon != null)
				hintIcon.setVisibility(View.GONE);
		} else {
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			// The icon is shown again only if it has a drawable that is not the placeholder.
			if (hintIcon != null && hintIcon.getDrawable() != null && !hintIconEmpty)
				hintIcon.setVisibility(View.VISIBLE);
		}
		return this;
	}
	
	private ViewGroup noVideoLayout = null;
	private ImageView hintIcon = null;
	/**
	 * True after setHintImage was given 0 or the placeholder resource.
	 */
	private boolean hintIconEmpty = false;
	private ProgressBar progressBar = null;
	private TextView hintText = null;
	
	/**
	 * 构造器，完成一些初始化工作。
	 */
	public VideoHintView(ShortVideoPlayerActivity activity) {
		this.activity = activity;
		
		bindViews();
	}
	
}
