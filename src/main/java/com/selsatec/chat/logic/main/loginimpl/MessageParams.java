/*
 * Mutable holder for message query parameters: luid, ruid, a start timestamp and fingerprint, an
 * end timestamp and a cached fingerprint. toString prints all six fields. The no-argument
 * constructor sets the strings other than luid to empty and the timestamps to 0; luid stays null
 * until setLuid is called.
 */
package com.selsatec.chat.logic.main.loginimpl;

public class MessageParams {
	private String luid;
	private String ruid;
	private long startTimestamp = 0l;
	private String startFingerprint;
	private String cachedFingerprint;
	private long endTimestamp;
	public MessageParams() {
		this.ruid = "";
		this.startTimestamp = 0l;
		this.startFingerprint = "";
		this.cachedFingerprint = "";
		this.endTimestamp = 0l;
	}
	public String getLuid() {
		return luid;
	}
	public String getRuid() {
		return ruid;
	}

	public String getStartFingerprint() {
		return startFingerprint;
	}
	public long getStartTimestamp() {
		return startTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}
	public void setLuid(String luid) {
		this.luid = luid;
	}
	public void setRuid(String ruid) {
		this.ruid = ruid;
	}
	public void setStartFingerprint(String startFingerprint) {
		this.startFingerprint = startFingerprint;
	}
	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	@Override
	public String toString() {
		// The output labels the timestamps starttimestamp and endtimestamp in lowercase, which
		// differs from the field names.
		return "MessageParams{" +
				"luid='" + luid + '\'' +
				", ruid='" + ruid + '\'' +
				", starttimestamp=" + startTimestamp +
				", startFingerprint='" + startFingerprint + '\'' +
				", cachedFingerprint='" + cachedFingerprint + '\'' +
				", endtimestamp=" + endTimestamp +
				'}';
	}
}
