/*
 * Holds one short video send's parameters until it is notified, then passes them on. When given as
 * the observer to ShortVideoUploader.uploadShortVideo, it is updated with null for both the
 * observable and data once the upload completes. dispatchNewSend then receives nulls for those two
 * trailing arguments.
 */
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
		public final String fileName;
		public final String fileMd5;
		public final long fileLength;
		public final int videoWidth;
		public final int videoHeight;
		public final long durationMs;
		public final String usedFor;
		/**
		 * Keeps a reference to this Context for as long as the observer itself is referenced.
		 */
		public final Context context;
		public final String toUid;
		public final String fingerPrint;
		/**
		 * Passed through unchanged to dispatchNewSend; this class never calls it.
		 */
		public final Observer retryUploadObserver;
		public final String chatGroupId;

		public UploadObserver(String fileName, String fileMd5, long fileLength, int videoWidth,
					   int videoHeight, long durationMs, String usedFor,
					   Context context, String toUid, String fingerPrint, Observer retryUploadObserver, String chatGroupId) {
			this.fileName = fileName;
			this.fileMd5 = fileMd5;
			this.fileLength = fileLength;
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
			this.durationMs = durationMs;
			this.usedFor = usedFor;
			this.context = context;
			this.toUid = toUid;
			this.fingerPrint = fingerPrint;
			this.retryUploadObserver = retryUploadObserver;
			this.chatGroupId = chatGroupId;
		}

		@Override
		public final void update(Observable observable, Object data) {
			// The observable and data follow the captured fields, in that order. The method runs
			// on whichever thread calls update.
			ShortVideoSender.dispatchNewSend(fileName, fileMd5, fileLength, videoWidth, videoHeight, durationMs, usedFor,
					context, toUid, fingerPrint, retryUploadObserver, chatGroupId, observable, data);
		}
	}
