package app.shortvideo;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

/**
 * Captures every argument a send needs. When notified, it forwards them together with the
 * observable and data to ShortVideoSender.dispatchNewSend. The fields are final, so the values cannot
 * change after construction.
 */
public final class UploadObserver implements Observer {
		public final String filePath;
		public final String fileName;
		public final long fileSize;
		public final int videoHeight;
		public final int videoWidth;
		public final long timestamp;
		public final String md5;
		public final Context appContext;
		public final String userUid;
		public final String fingerPrint;
		public final Observer listener;
		public final String tag;

		public UploadObserver(String filePath, String fileName, long fileSize, int videoHeight,
					   int videoWidth, long timestamp, String md5,
					   Context appContext, String userUid, String fingerPrint, Observer listener, String tag) {
			this.filePath = filePath;
			this.fileName = fileName;
			this.fileSize = fileSize;
			this.videoHeight = videoHeight;
			this.videoWidth = videoWidth;
			this.timestamp = timestamp;
			this.md5 = md5;
			this.appContext = appContext;
			this.userUid = userUid;
			this.fingerPrint = fingerPrint;
			this.listener = listener;
			this.tag = tag;
		}

		@Override
		public final void update(Observable observable, Object data) {
			ShortVideoSender.dispatchNewSend(filePath, fileName, fileSize, videoHeight, videoWidth, timestamp, md5,
					appContext, userUid, fingerPrint, listener, tag, observable, data);
		}
	}
