/*
 * Shows a user's profile voice clips in a paged grid, lets anyone play them, and lets the owner
 * record, upload and delete clips. requestData fetches the list, onDataLoaded parses it into
 * FileItem rows, and PVoiceGridAdapter binds them. The adapter's PlayerHelper keeps the single
 * playingItem and either plays a cached file or downloads it first, driving each row's download
 * state and progress bar. Uploads go through UploadPVoiceDialog and uploadVoice, which reloads the
 * list on success. Deletes are confirmed in a dialog, sent to the server by DeleteVoiceTask and
 * the row removed; finish reports the clip count back to the caller.
 */
package com.selsatec.chat.logic.profile.voice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.GridPager;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;
import com.selsatec.chat.logic.profile.photo.ViewPhotoActivity;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.SoundStopObserver;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.common.AsyncDownloader;
import app.common.AudioPlayer;
import app.voice.VoiceFileUtils;

import app.permission.PermissionRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * 个人语音列表界面（查看、播放、上传和删除个人语音）。
 */
public class PVoiceViewActivity extends DataLoadableActivity
{
    private final static String TAG = PVoiceViewActivity.class.getSimpleName();

    /**
     * Set from the intent in initDataFromIntent; isOwner decides whether the add button, the
     * delete buttons and the owner title are shown.
     */
    private String userUid  = null;
    private boolean isOwner = false;

    /**
     * Shown instead of gridView whenever the adapter has no rows.
     */
    private LinearLayout noVoiceLayout = null;
    private GridPager gridView = null;

    /**
     * Created on the first use of the add button and reused afterwards; null until then.
     */
    private UploadPVoiceDialog uploadDialog = null;
    /**
     * Shown while uploadVoice reports the upload as in progress, dismissed on its ok or failed
     * callback.
     */
    private AProgressDialog progressDialog = null;

    /**
     * 创建表格中每一项数据的监听对象。
     *
     * @see GridPager.GridItem
     */
    private GridPager.GridItemListener createItemData(Context context, Object item)
    {
        // Item clicks do nothing here; playing and deleting are handled by the listeners that
        // getView attaches to each row's sub-layouts.
        return new GridPager.GridItemListener(item) {

            @Override
            public void onItemClick(Object item)
            {
            }
        };
    }

    /**
     * Binds FileItem rows and owns the playback state: playingItem marks the one row that is
     * playing or waiting for its download, and rows are compared to it by reference.
     */
    class PVoiceGridAdapter extends GridPager.GridAdapter
    {
        private PlayerHelper player = null;
        private PhotosViewActivity.FileItem playingItem = null;

        public PVoiceGridAdapter(Activity context, int gridItemViewId, int gridItemTextViewId, int gridItemImageViewId)
        {
            super(context, gridItemViewId, gridItemTextViewId, gridItemImageViewId);

            // One PlayerHelper per adapter, so every row shares the same player and the same
            // playingItem.
            this.player = new PlayerHelper();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            boolean isNewView = false;
            if(convertView == null)
            {
                isNewView = true;
            }

            final PhotosViewActivity.FileItem item = getItemData(position);
            // getItemData returns null for an out-of-range index or a row without data, and no
            // view is built then.
            if(item == null)
                return null;

            // 重用 CONVERT （底层代码会自动进行重用convert的机制哦）
            convertView = (isNewView ? inflater.inflate(this.itemLayout, null) : convertView);

            ViewGroup voiceClickableLayout = (ViewGroup) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_voiceClickableMainFL);
            ViewGroup deleteViewLayout = (ViewGroup) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_deleteView_RL);

            // 规定文字描述的TextView对象
            TextView titleView = (TextView)convertView.findViewById(this.itemTextViewId);
            TextView downloadCountView = (TextView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_downloadCountView);
            TextView fileSizeView = (TextView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_fileSizeHumanView);
            TextView durationView = (TextView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_duationView);
            ImageView playStatusView = (ImageView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_playStatus_for_voice);

            ProgressBar downloadProgressBar = (ProgressBar) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_downloadProgress_for_voice);

            // 将每一项布局对象用tag临时保存一份
            if(isNewView)
            {
                // Listeners are created only for a fresh view and kept in its tags; a recycled
                // view keeps its listeners and only gets its item and position rebound at the end
                // of this method.
                PlayClickListener playlistener = new PlayClickListener();
                voiceClickableLayout.setOnClickListener(playlistener);
                voiceClickableLayout.setTag(playlistener);

                DeleteClickListener delListener = new DeleteClickListener();
                deleteViewLayout.setOnClickListener(delListener);
                deleteViewLayout.setTag(delListener);
            }

            // Every row has a delete button, but only the owner sees it.
            deleteViewLayout.setVisibility(isOwner ? View.VISIBLE : View.GONE);

            downloadCountView.setText(item.getDownloadCount());

            fileSizeView.setText(item.getFileSizeHuman());

            String voiceFileName = item.getFileName();
            if(voiceFileName != null)
            {
                int duration = VoiceFileUtils.parseVoiceDuration(voiceFileName);
                // The duration parsed from the file name is shown as at least 1; for example 0
                // shows 1'' and 5 shows 5''.
                durationView.setText((duration>0? duration:1)+"''");
            }

            // 根据当前view的音频放和播放状态做相关的界面显示
            updatePlayIcon(item, playStatusView);

            // 更新下载（如果有的话）
            updateProgress(item, downloadProgressBar);

            // 更新传入的参数：Item
            ((PlayClickListener)voiceClickableLayout.getTag()).setItem(item);
            ((DeleteClickListener)deleteViewLayout.getTag()).setPosition(position);

            return convertView;
        }

        /**
         * 更新播放的ICO按钮的ui显示。
         *
         * @param item 当前正在操作的对象
         * @param playStatusView 用于更新显示状态的ImageView控件
         */
        protected void updatePlayIcon(PhotosViewActivity.FileItem item, ImageView playStatusView)
        {
            // The animated drawable is set and started only for the row that isPlaying, and every
            // other row gets the static icon, so one notifyDataSetChanged moves the animation to
            // the new row.
            if(this.player.isPlaying(item))
            {
                playStatusView.setImageResource(R.drawable.main_more_profile_pvoice_playing_anim);
                ((AnimationDrawable)playStatusView.getDrawable()).start();
            }
            else
            {
                playStatusView.setImageResource(R.drawable.main_more_profile_pvoice_gridview_item_voice_icon);
            }
        }

        /**
         * 更新下载时的进度条UI显示。
         *
         * @param item 当前正在操作的对象
         * @param downloadProgressBar 用于更新进度条的progressBar控件
         * @see AsyncDownloader
         */
        protected void updateProgress(PhotosViewActivity.FileItem item, ProgressBar downloadProgressBar)
        {
            // Download states reuse PlayClickListener's play-status constants, and a status
            // outside those four leaves the bar's visibility as it was. For example, status 1 with
            // progress 40 shows the bar at 40.
            switch (item.getDownloadState().getStatus())
            {
                // 当前未开始（初始状态）
                case PlayClickListener.PLAY_STATUS_NONE:
                    downloadProgressBar.setVisibility(View.GONE);
                    break;
                // 当前正在下载
                case PlayClickListener.PLAY_STATUS_DOWNLOADING:
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    downloadProgressBar.setProgress(item.getDownloadState().getProgress());
                    break;
                // 播放的资源就绪（可以直接读取文件并播放）
                case PlayClickListener.PLAY_STATUS_READY:
                // 下载失败
                case PlayClickListener.PLAY_STATUS_FAILD:
                    downloadProgressBar.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();

            // The empty hint and the grid swap visibility on the new count; gridView is checked
            // for null because that field is assigned only after createGridView returns.
            if (this.getCount() <= 0) {
                noVoiceLayout.setVisibility(View.VISIBLE);
                if (gridView != null) {
                    gridView.setVisibility(View.GONE);
                }
            } else {
                noVoiceLayout.setVisibility(View.GONE);
                if (gridView != null) {
                    gridView.setVisibility(View.VISIBLE);
                }
            }
        }

        public void stopPlaying()
        {
            // Releases the player through stopPlayer; the activity calls this from onDestroy.
            this.player.stopPlayer();
        }

        public PhotosViewActivity.FileItem getItemData(final int indexInAdapter)
        {
            // Valid indexes run from 0 to size-1; with three rows, index 3 or -1 returns null.
            if (indexInAdapter < 0 || indexInAdapter > (items.size() - 1))  // 判断是否是有效索引范围内
                return null;

            GridPager.GridItem<Object> parentItem = this.items.get(indexInAdapter); // 第一层父item
            if (parentItem == null)
                return null;

            Object itemObj = parentItem.getData();    // 第二层item
            if (itemObj != null)
            {
                return (PhotosViewActivity.FileItem) itemObj;
            }

            return null;
        }

        /**
         * Wraps the AudioPlayer and reads and writes the adapter's playingItem, so the play, stop
         * and icon state are changed in one place.
         */
        private class PlayerHelper
        {
            private AudioPlayer mediaPlayer = null;

            /**
             * 重置播放状态UI为未播放状态。
             *
             * @param refreshUI 是否要刷新UI显示，true表示刷新，否则不刷新
             */
            private void resetPlaying(boolean refreshUI)
            {
                setPlaying(null, refreshUI);
            }

            /**
             * 检查item是否是正在播放的对象。
             *
             * @param item 需要检查的对象
             * @return true表示正在播放，否则不是
             */
            private boolean isPlaying(PhotosViewActivity.FileItem item)
            {
                // Compares by reference, so only the very object passed to setPlaying counts as
                // playing.
                return PVoiceGridAdapter.this.playingItem !=null && PVoiceGridAdapter.this.playingItem == item;
            }

            /**
             * 播放item对象的语音。需要外部先调用 setPlaying 设置播放状态；本地
             * 没有语音文件时会先下载再播放。
             *
             * @return true表示成功，否则表示有具体错误
             * @see #setPlaying(PhotosViewActivity.FileItem, boolean)
             */
            private boolean playItem(final PhotosViewActivity.FileItem item)
            {
                // playSuccess stays false both on error and when a download is started, so the
                // caller resets the row; onDownloadDone later marks it playing again.
                boolean playSuccess = false;

                if(PVoiceGridAdapter.this.playingItem == null)
                    return false;

                String voiceFileName = item.getFileName();
                if(voiceFileName != null)
                {
                    // 本地缓存的语音文件完整路径
                    String srcVoiceFileLocalPath = PVoiceFiles.getPVoiceDirWithSlash(context)+voiceFileName;
                    // A cached copy is played at once; otherwise the file is fetched into the
                    // pvoice directory and played when the download completes.
                    if (new File(srcVoiceFileLocalPath).exists())
                    {
                        try
                        {
                            mediaPlayer.play(srcVoiceFileLocalPath);
                            playSuccess = true;
                        }
                        catch (Exception e) {
                            WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild), WidgetUtils.ToastType.WARN);
                        }
                    }
                    // 否则语言文件还没下载，则下载它并完成播放动作哦
                    else
                    {
                        // The task's callbacks update the item's download state and refresh the
                        // adapter, so updateProgress shows, advances or hides that row's bar.
                        new AsyncDownloader.DownloadTask(context, PVoiceFiles.getDownloadUrl(context, voiceFileName), PVoiceFiles.getPVoiceDir(context)) {

                            @Override
                            protected void onDownloadDone(String localMediaPath)
                            {
                                try
                                {
                                    PlayerHelper.this.mediaPlayer.play(localMediaPath);
                                    // setPlaying skips its own refresh because the
                                    // notifyDataSetChanged after the status change redraws the
                                    // icon and the progress bar in one pass.
                                    PlayerHelper.this.setPlaying(item, false);
                                    item.getDownloadState().setStatus(PlayClickListener.PLAY_STATUS_READY);
                                    PVoiceGridAdapter.this.notifyDataSetChanged();
                                }
                                catch (Exception e) {
                                    WidgetUtils.showToast(PVoiceGridAdapter.this.context, PVoiceGridAdapter.this.context.getString(R.string.chat_playvoice_play_faild3), WidgetUtils.ToastType.WARN);
                                    PlayerHelper.this.resetPlaying(true);
                                }
                            }

                            @Override
                            protected void onDownloadFailed(Exception e)
                            {
                                WidgetUtils.showToast(PVoiceGridAdapter.this.context, PVoiceGridAdapter.this.context.getString(R.string.chat_playvoice_play_faild4), WidgetUtils.ToastType.WARN);
                                item.getDownloadState().setStatus(PlayClickListener.PLAY_STATUS_FAILD);
                                PVoiceGridAdapter.this.notifyDataSetChanged();
                                // The failed status keeps the bar hidden, and resetPlaying clears
                                // playingItem, so a later click on the row starts the download
                                // again.
                                PlayerHelper.this.resetPlaying(true);
                            }

                            @Override
                            protected void onPreExecute() {
                                item.getDownloadState().setStatus(PlayClickListener.PLAY_STATUS_DOWNLOADING);
                                PVoiceGridAdapter.this.notifyDataSetChanged();
                            }

                            @Override
                            protected void onProgressUpdate(Integer... values) {
                                // The first progress value, for example 40, is stored on the item,
                                // and updateProgress applies it to the bar on the following
                                // refresh.
                                item.getDownloadState().setProgress(values[0]);
                                PVoiceGridAdapter.this.notifyDataSetChanged();
                            }
                        }.execute();
                    }
                }

                return playSuccess;
            }

            /**
             * 停止播放并释放资源。
             * 注意：要彻底停止此类的使用，必须显式调用本方法。
             */
            private void stopPlayer()
            {
                this.mediaPlayer.release();
            }

            /**
             * 设置item为播放状态（item为null的话表示当前没有Item在播放）。
             * 此方法会调用adapter.notifyDataSetChanged()（refreshUI为true的情况下）来刷新UI.
             *
             * @param item 如果需要做成播放状态则传入item对象，传null则表示为未播放状态
             * @param refreshUI 是否要刷新UI显示，true表示刷新，否则不刷新
             */
            private void setPlaying(PhotosViewActivity.FileItem item, boolean refreshUI)
            {
                PVoiceGridAdapter.this.playingItem = item;
                if(refreshUI)
                    PVoiceGridAdapter.this.notifyDataSetChanged();
            }

            private void stop()
            {
                // The UI is reset before the player is stopped, so the icon goes static even when
                // stop throws; that exception is only logged.
                resetPlaying(true);

                try
                {
                    this.mediaPlayer.stop();
                }
                catch (Exception e)
                {
                    Log.w(TAG, e);
                }
            }

            public PlayerHelper()
            {
                // 初始化语音播放器，播放器通知时恢复为未播放状态
                (this.mediaPlayer = new SoundStopObserver(PVoiceGridAdapter.this.context, true))
                        .setStopObserver(new Observer() {

                    @Override
                    public void update(Observable o, Object arg) {
                        resetPlaying(true);
                    }
                });
            }

        }

        /**
         * Also supplies the status constants that updateProgress and the download task use as
         * download states.
         */
        private class PlayClickListener implements View.OnClickListener
        {
            private PhotosViewActivity.FileItem item = null;

            /** 尚未开始 */
            public final static int PLAY_STATUS_NONE = 0;
            /** 正在下载 */
            public final static int PLAY_STATUS_DOWNLOADING = 1;
            /** 语音就绪 */
            public final static int PLAY_STATUS_READY = 2;
            /** 已经失败 */
            public final static int PLAY_STATUS_FAILD = 3;

            public void setItem(PhotosViewActivity.FileItem item) {
                this.item = item;
            }

            @Override
            public void onClick(View v)
            {
                // 点击正在播放的条目则停止播放
                if(PVoiceGridAdapter.this.player.isPlaying(this.item))
                {
                    PVoiceGridAdapter.this.player.stop();
                }
                // 否则播放条目的语音
                else
                {
                    // The row is marked playing before playItem is called because playItem refuses
                    // to run while playingItem is null.
                    PVoiceGridAdapter.this.player.setPlaying(this.item, true);

                    // 播放失败就恢复为未播放UI显示状态
                    if (!PVoiceGridAdapter.this.player.playItem(this.item))
                        PVoiceGridAdapter.this.player.resetPlaying(true);
                }
            }
        }

        private class DeleteClickListener implements View.OnClickListener {

            /**
             * Rebound on each getView and used only to look up the item when the delete button is
             * clicked.
             */
            int position = 0;

            private DeleteClickListener() {
            }

            public void setPosition(int pos) {
                this.position = pos;
            }

            @Override
            public void onClick(View v)
            {
                // The item is fetched at click time and carried through the dialog and the
                // request, so a later shift of rows doesn't change which clip gets deleted.
                PhotosViewActivity.FileItem item = getItemData(position);
                new AlertDialogs.AlertDialogBuilder(PVoiceGridAdapter.this.context)
                        .setTitle(R.string.general_prompt)
                        .setMessage(PVoiceViewActivity.this.getResString(R.string.main_more_profile_pvoice_viewall_deletehint))
                        .setPositiveButton(R.string.general_yes, new DeleteConfirmListener(DeleteClickListener.this, item))
                        .setNegativeButton(PVoiceGridAdapter.this.context.getString(R.string.general_no), null).show();
            }

            private class DeleteConfirmListener implements DialogInterface.OnClickListener {

                final DeleteClickListener deleteClickListener;
                final PhotosViewActivity.FileItem item;

                DeleteConfirmListener(DeleteClickListener deleteClickListener, PhotosViewActivity.FileItem item) {
                    this.deleteClickListener = deleteClickListener;
                    this.item = item;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The delete request runs as an AsyncLoadTask showing the deleting message. It
                    // gets no parameters because the task reads the item from the confirm
                    // listener.
                    new DeleteVoiceTask(DeleteConfirmListener.this, PVoiceGridAdapter.this.context, PVoiceViewActivity.this.getResString(R.string.main_more_profile_pvoice_viewall_deleting)).execute(new String[0]);
                }

                private class DeleteVoiceTask extends AsyncLoadTask {

                    private final DeleteConfirmListener confirmListener;
                    DeleteVoiceTask(DeleteConfirmListener confirmListener, Context context, String message) {
                        super(context, message);
                        this.confirmListener = confirmListener;
                    }

                    @Override
                    protected DataFromServer sendRequest(String... params)
                    {
                        // Deletes on the server by the item's own user uid and file name.
                        return ViewPhotoActivity.deleteProfileFile(this.confirmListener.item.getUserUid(), this.confirmListener.item.getFileName());
                    }

                    @Override
                    protected void onResult(Object result)
                    {
                        // 删除UI上的条目
                        // The row that holds the confirmed item is removed, wherever it now sits.
                        for (int i = 0; i < PVoiceGridAdapter.this.getCount(); i++) {
                            // Compares by reference and stops at the first match; if the list
                            // holds no such object, no row is removed.
                            if (PVoiceGridAdapter.this.getItemData(i) == this.confirmListener.item) {
                                PVoiceGridAdapter.this.removeItem(i);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 创建表格对象。
     */
    private GridPager createGridView(Activity context, ArrayList<GridPager.GridItem<Object>> items)
    {
        // Overriding createAdapter makes the grid use PVoiceGridAdapter, which the cast in
        // onDestroy depends on.
        GridPager gp = new GridPager(context, R.layout.main_more_profile_pvoice_gridview
                , R.id.main_more_profile_pvoice_gridview_id
                , R.layout.main_more_profile_pvoice_gridview_item
                , R.id.main_more_profile_pvoice_gridview_item_textView
                , R.id.main_more_profile_pvoice_gridview_item_imageView
                , items)
        {
            @Override
            protected GridAdapter createAdapter(Activity context, int gridItemViewId, int gridItemTextViewId, int gridItemImageViewId, ArrayList<GridPager.GridItem<Object>> items)
            {
                PVoiceGridAdapter adapter = new PVoiceGridAdapter(context, gridItemViewId, gridItemTextViewId, gridItemImageViewId);
                adapter.setItems(items);
                return adapter;
            }
        };

        return gp;
    }

    /**
     * 创建表格对象每一项数据的列表（初始为空）。
     *
     * @see GridPager.GridItem
     * @see #createItemData(Context, Object)
     */
    private ArrayList<GridPager.GridItem<Object>> createItemList(Activity context)
    {
        // The list starts empty and rows arrive only in onDataLoaded, so the empty hint shows
        // until data is loaded.
        return new ArrayList<GridPager.GridItem<Object>>();
    }

    @Override
    protected void initDataFromIntent()
    {
        // Index 0 holds the user uid and index 1 the owner flag; isOwner must be set before
        // onInitData reads it for the title bar.
        ArrayList args = ActivityIntents.parsePhotosViewArgs(getIntent());
        this.userUid = (String) args.get(0);
        this.isOwner = (boolean) args.get(1);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState)
    {
        this.titleBarId = R.id.main_more_profile_pvoice_gridview_list_titleBar;
        setContentView(R.layout.main_more_profile_pvoice_gridview_list);

        // noVoiceLayout is looked up before the grid is built because the adapter's
        // notifyDataSetChanged uses it without a null check.
        noVoiceLayout = (LinearLayout)findViewById(R.id.main_more_profile_pvoice_gridview_list_noAlarmsLL);

        // 创建gridView及其对应的数据对象列表
        this.gridView = createGridView(this, createItemList(this));
        ViewGroup gvc = (ViewGroup)findViewById(R.id.main_more_profile_pvoice_gridview_list_contentLL);
        gvc.addView(this.gridView);

        // Created once here and shown or dismissed by uploadVoice's callbacks.
        this.progressDialog = new AProgressDialog(this, getResString(R.string.main_more_profile_pvoice_viewall_uploading));

        // 注意：本[增加]按钮是我们TitleBar中自带的按钮
        int titleId = R.string.main_more_profile_pvoice_viewall_forother_title;
        // Only the owner gets the add button and the owner title; other users see the other-user
        // title and no button.
        if(this.isOwner)
        {
            getTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
            getTitleBar().getRightGeneralButton().setBackgroundResource(R.drawable.main_more_profile_voice_add_btn);
            titleId = R.string.main_more_profile_pvoice_viewall_forme_title;
        }
        else
        {
            getTitleBar().getRightGeneralButton().setVisibility(View.GONE);
        }
        setTitle(getResString(titleId));

        // 手动刷新一次，以便列表为空时显示相应提示
        this.gridView.getGridViewAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onAfterInit()
    {
        // The add button asks for permission through PermissionRequester and shows the recording
        // dialog in its callback; a finished recording goes to uploadVoice.
        getTitleBar().getRightGeneralButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PermissionRequester.requestPermission(PVoiceViewActivity.this, new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        // 首次执行则显示时才创建
                        if(uploadDialog == null)
                        {
                            uploadDialog = new UploadPVoiceDialog(PVoiceViewActivity.this) {
                                @Override
                                protected void onRecorded(String voicePath)
                                {
                                    uploadVoice(voicePath);
                                }
                            };
                        }
                        uploadDialog.show();
                    }
                }, null);
            }
        });
    }

    private void uploadVoice(String voicePath)
    {
        // The recorded file is sent with VoiceFileUtils.sendVoice. Its callbacks show the progress
        // dialog while processing, then dismiss it and show a toast with the result.
        VoiceFileUtils.sendVoice(this, voicePath, new Message.SendStatusSecondaryResult() {

            @Override
            public void processFaild()
            {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                WidgetUtils.showToast(PVoiceViewActivity.this, getResString(R.string.main_more_profile_pvoice_viewall_uploadfaild), WidgetUtils.ToastType.WARN);
            }

            @Override
            public void processOk()
            {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                WidgetUtils.showToast(PVoiceViewActivity.this, getResString(R.string.main_more_profile_pvoice_viewall_uploadok), WidgetUtils.ToastType.OK);

                // Reloads the list from the server so that the new clip appears.
                loadData();
            }

            @Override
            public void processing()
            {
                progressDialog.show();
            }

        }, true);
    }

    @Override
    protected DataFromServer requestData(String... args)
    {
        // Fetches this user's file list; the same 1 is passed to parseFileItem in onDataLoaded.
        return PhotosViewActivity.queryFileList(this.userUid, 1);
    }

    @Override
    protected void onDataLoaded(Object result)
    {
        if(result != null)
        {
            Gson gson = new Gson();
            // The result is a JSON array of arrays, and each inner array holds one clip's fields,
            // which parseFileItem turns into a FileItem.
            Vector<Vector> dataFromServer = gson.fromJson((String)result, new TypeToken<Vector<Vector>>(){}.getType());
            // item的真正数据列表
            ArrayList<GridPager.GridItem<Object>> items = new ArrayList<>();
            for(Vector<String> o : dataFromServer)
            {
                // item保存的真是数据对象
                PhotosViewActivity.FileItem item = PhotosViewActivity.parseFileItem(o, this.userUid, 1);

                // Each row is wrapped as a GridItem with its click listener, empty text and no
                // image, and the adapter's whole list is then replaced.
                GridPager.GridItem<Object> i = new GridPager.GridItem<Object>(createItemData(this, item), "", null);
                items.add(i);
            }

            GridPager.GridAdapter adapter = this.gridView.getGridViewAdapter();
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
        else
        {
            Log.w(PVoiceViewActivity.class.getSimpleName(), "result==null!!");
        }
    }

    @Override
    public void finish() {

        Bundle bundle = new Bundle();
        // The caller always receives the current row count under __current_count_ with RESULT_OK,
        // whether or not anything changed.
        bundle.putInt("__current_count_", this.gridView.getGridViewAdapter().getItems().size());
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK, mIntent);
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        // Playback is released, and the dialog is dismissed, which also stops any recording,
        // before the activity is destroyed.
        if(this.gridView.getGridViewAdapter() != null)
            ((PVoiceGridAdapter)this.gridView.getGridViewAdapter()).stopPlaying();

        if(this.uploadDialog != null)
            this.uploadDialog.dismiss();

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Hiding the dialog also stops and resets any ongoing recording, through
        // UploadPVoiceDialog.hide.
        if(this.uploadDialog != null)
            this.uploadDialog.hide();
    }
}
