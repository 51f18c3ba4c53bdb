/*
 * Gets the audio of incoming voice messages into the local voice cache and prepares their waveform
 * bars for display. downloadVoice computes the cache path with getLocalVoicePath. A present,
 * non-empty file goes straight to prepareVoice; otherwise a download starts only when the
 * message's download status is NONE. The download task moves that status through PROCESSING to
 * PROCESS_OK or PROCESS_FAILD, refreshes the adapter at each step, and prepares the waveform on
 * success. prepareVoice extracts bars off the UI thread, stores them in WaveformCache by path and
 * bar count, and refreshes the adapter once they are ready.
 */
package app.voice;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.BaseChattingListAdapter;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.VoiceMeta;

import java.io.File;

import app.filesend.ChatFilePaths;

import app.util.ThreadUtils2;

import app.common.AsyncDownloader;
import com.selvanor.chat.im.dto.MsgType;

/**
 * 语音及相关功能的加载器工具类。
 *
 * 主要职责：
 * 统一处理语音文件的预加载、下载逻辑。
 */
public abstract class VoiceLoader {

    /**
     * 提前在异步队列中准备指定语音文件的波形数据。
     * @param path 本地语音文件路径
     * @param adapter 反馈刷新回调使用的聊天适配器
     * @param barCount 波形条数
     */
    public static void prepareVoice(String path, final BaseChattingListAdapter adapter, final int barCount) {
        if (path == null) return;
        // The cache is keyed by both path and barCount, so the same file at a different bar count
        // is extracted again.
        if (WaveformCache.getBars(path, barCount) != null) return;
        ThreadUtils2.runInBackground(() -> {
            float[] bars = WaveformExtractor.extractWaveform(path, barCount);
            WaveformCache.putBars(path, barCount, bars);
            // The redraw is posted only after the bars are cached, so the adapter's next bind
            // finds them.
            ThreadUtils2.runOnUiThread(adapter::notifyDataSetChangedSuper);
        });
    }

    /**
     * 下载语音文件；如果文件已存在则跳过下载，直接准备波形数据。
     */
    public static void downloadVoice(Activity activity,
                                     final BaseChattingListAdapter adapter, final Message message,
                                     boolean isThumb, final int barCount) {

        // 仅处理来自对方的语音消息
        if (message == null || message.isOutgoing()) return;
        // 只处理语音类型（msgType == 2）的消息
        if (message.getMsgType() != MsgType.TYPE_VOICE) return;

        final String localPath = getLocalVoicePath(activity, message);
        if (localPath == null) return;

        File file = new File(localPath);
        // An empty file counts as absent and is fetched again, subject to the status check below.
        if (file.exists() && file.length() > 0) {
            // 已存在则直接准备波形数据
            prepareVoice(localPath, adapter, barCount);
            return;
        }

        // 正在下载（1）或不是待下载（0）状态时不再发起下载
        int downloadStatus = message.getDownloadStatus().getStatus();
        if (downloadStatus == Message.DownloadStatus.PROCESSING) {
            return;
        } else if (downloadStatus != Message.DownloadStatus.NONE) {
            return;
        }

        String extra = message.getText();
        if (!(extra instanceof String)) return;
        String savedName = VoiceMeta.resolveFileName(extra);
        if (savedName == null) return;

        // 通过异步加载线程去网络下载
        new AsyncDownloader.DownloadTask(activity, VoiceFileUtils.getVoiceDownloadUrl(activity, savedName, isThumb) , VoiceFileUtils.getVoiceDir(activity)) {
            @Override
            protected void onSuccess(String filePath) {
                // 更新消息的下载状态（2：已下载）
                message.getDownloadStatus().setStatus(Message.DownloadStatus.PROCESS_OK);
                adapter.notifyDataSetChangedSuper();
                // Falls back to the computed cache path when the downloader reports no path.
                String resolved = filePath != null ? filePath : localPath;
                prepareVoice(resolved, adapter, barCount);
            }

            @Override
            protected void onFailure(Exception e) {
                // 更新消息的下载状态（3：下载失败）
                message.getDownloadStatus().setStatus(Message.DownloadStatus.PROCESS_FAILD);
                adapter.notifyDataSetChangedSuper();
            }

            // Setting PROCESSING before the transfer starts makes later calls for the same message
            // return early at the status check.
            @Override
            protected void onPreExecute() {
                // 更新消息的下载状态（1：下载中）
                message.getDownloadStatus().setStatus(Message.DownloadStatus.PROCESSING);

                adapter.notifyDataSetChangedSuper();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // 更新消息的下载进度
                message.getDownloadStatus().setProgress(values[0]);
                adapter.notifyDataSetChangedSuper();
            }
        }.execute();
    }

    /**
     * 根据语音消息计算其在本地缓存中的文件路径。
     */
    public static String getLocalVoicePath(Activity act, Message message) {
        // Returns null for a missing or non-voice message, or when the text resolves to no name.
        // Otherwise it returns the voice directory with a slash plus the base name, or the
        // resolved name when there is no base name, which is the same rule sendVoice uses for chat
        // voice files.
        if (message == null) return null;
        if (message.getMsgType() != MsgType.TYPE_VOICE) return null;
        String extra = message.getText();
        if (!(extra instanceof String)) return null;
        if(extra == null) return null;
        String savedName = VoiceMeta.resolveFileName(extra);
        if(savedName == null) return null;
        final String baseName = ChatFilePaths.getBaseName(savedName);
        final String cacheFileName = (baseName != null && !baseName.isEmpty()) ? baseName : savedName;
        return VoiceFileUtils.getVoiceDirWithSlash(act)+cacheFileName;
    }
}
