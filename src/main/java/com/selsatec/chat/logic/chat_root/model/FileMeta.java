/*
 * Describes a file attached to a message: name, MD5 text, length, local path and, for videos,
 * width, height and duration, with Gson conversion to and from JSON. The shorter constructors
 * delegate to the full one, filling the values they omit with 0.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

/**
 * 通用文件元数据。
 */
public class FileMeta {
    private long duration;
    private long fileLength;
    private String fileMd5;
    private String fileName;
    private String filePath;
    private int videoHeight;
    private int videoWidth;

    /**
     * For files without video data: width, height and duration are all set to 0.
     */
    public FileMeta(String fileName, String fileMd5, long fileLength, String filePath) {
        this(fileName, fileMd5, fileLength, filePath, 0, 0, 0L);
    }

    /**
     * Video size without a duration: duration is set to 0L.
     */
    public FileMeta(String fileName, String fileMd5, long fileLength, String filePath, int videoWidth, int videoHeight) {
        this(fileName, fileMd5, fileLength, filePath, videoWidth, videoHeight, 0L);
    }

    public FileMeta(String fileName, String fileMd5, long fileLength, String filePath, int videoWidth, int videoHeight, long duration) {
        this.fileName = fileName;
        this.fileMd5 = fileMd5;
        this.fileLength = fileLength;
        this.filePath = filePath;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.duration = duration;
    }

    /**
     * Keys match field names, so a JSON without videoWidth, videoHeight or duration parses with
     * those values at 0.
     */
    public static FileMeta fromJSON(String json) {
        return new Gson().fromJson(json, FileMeta.class);
    }

    public long getDuration() {
        return this.duration;
    }

    public long getFileLength() {
        return this.fileLength;
    }

    public String getFileMd5() {
        return this.fileMd5;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Unlike the other setters it returns this, so a path can be set inline, as in
     * FileMeta.fromJSON(json).setFilePath(path).
     */
    public FileMeta setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

}
