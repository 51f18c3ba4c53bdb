/*
 * Receives upload outcomes; each call names the file by name, MD5 and path with chunk counts,
 * while onFailure adds an error code and onProgress a percent.
 */
package app.upload;

public interface UploadListener {
    void onFailure(String fileName, String fileMd5, String filePath, int errorCode, int chunksDone, int chunksTotal);
    void onSuccess(String fileName, String fileMd5, String filePath, int chunksDone, int chunksTotal);
    void onPaused(String fileName, String fileMd5, String filePath, int chunksDone, int chunksTotal);
    void onProgress(String fileName, String fileMd5, String filePath, int percent, int chunksDone, int chunksTotal);
}
