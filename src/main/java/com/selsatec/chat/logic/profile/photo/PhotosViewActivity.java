/*
 * Loads a user's photo resources from the server, parses each JSON row into a FileItem and shows
 * the names in a three-column grid. The items list and the adapter are filled together in one
 * pass, so a grid position indexes the FileItem that a tap opens in the viewer. A picked image
 * returns on REQUEST_PICK and opens the upload screen. Any other OK result, such as a finished
 * upload or a delete in the viewer, triggers a reload. finish() reports items.size() as the count.
 */
package com.selsatec.chat.logic.profile.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.common.ImageIntents;
import app.common.PhotoPicker;

/**
 * A user's profile photo album: the photos' names in a grid (tap one to view it); the owner
 * (canMgr) also gets "add", which picks an image and opens PreviewAndUploadActivity. The result
 * of this screen carries the photo count, like the profile voice screen.
 */
public class PhotosViewActivity extends Activity {
    /** Resource types of the profile resource list. */
    public static final int RES_TYPE_PHOTO = 0;
    /**
     * Request code for the image picker; 2 is used for the viewer and 3 for the upload screen.
     */
    static final int REQUEST_PICK = 1019;

    private String userUid;
    private boolean canMgr;
    /**
     * Parallel to the adapter: the adapter holds only names, and this list holds the rows the
     * click handler needs.
     */
    private final List<FileItem> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /** One row of the resource list: 0 file name, 1 size in bytes, 2 download count. */
    public static class FileItem {
        private final String userUid;
        private final String fileName;
        private final long fileSize;
        private final String downloadCount;
        private final Message.DownloadStatus downloadState = new Message.DownloadStatus();

        FileItem(String userUid, String fileName, long fileSize, String downloadCount) {
            this.userUid = userUid;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.downloadCount = downloadCount;
        }

        public String getUserUid() { return userUid; }

        public String getFileName() { return fileName; }

        public String getDownloadCount() { return downloadCount; }

        public String getFileSizeHuman() {
            // Binary units with one decimal: 500 gives "500B", 1536 gives "1.5K" and 3145728 gives
            // "3.0M".
            return fileSize < 1024 ? fileSize + "B" : fileSize < 1024 * 1024
                    ? String.format("%.1fK", fileSize / 1024.0) : String.format("%.1fM", fileSize / (1024.0 * 1024));
        }

        public Message.DownloadStatus getDownloadState() { return downloadState; }
    }

    /** The user's resources of one type (0 photos, 1 profile voices) as a JSON array of rows. */
    public static DataFromServer queryFileList(String userUid, int resType) {
        return HttpRestHelper.queryResourceByType(userUid, resType);
    }

    /**
     * A non-numeric or missing size becomes 0 and a missing count becomes "0". The row must have
     * at least the name at index 0.
     */
    public static FileItem parseFileItem(List<String> row, String userUid, int resType) {
        long size = 0;
        try {
            size = row.size() > 1 ? Long.parseLong(row.get(1)) : 0;
        } catch (NumberFormatException ignore) {
        }
        return new FileItem(userUid, row.get(0), size, row.size() > 2 ? row.get(2) : "0");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index 0 is the owner uid and index 1 is the Boolean canMgr.
        ArrayList args = ActivityIntents.parsePhotosViewArgs(getIntent());
        userUid = (String) args.get(0);
        canMgr = (Boolean) args.get(1);
        setTitle(R.string.profile_photos_title);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (canMgr) {
            Button add = new Button(this);
            add.setText(R.string.profile_photos_add);
            add.setOnClickListener(v -> PhotoPicker.pick(this, REQUEST_PICK));
            root.addView(add);
        }
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        grid.setAdapter(adapter);
        // Request 2 opens the viewer with the photo's server URL and a null local path, so the
        // viewer downloads the photo.
        grid.setOnItemClickListener((p, v, position, id) -> startActivityForResult(ActivityIntents.getViewPhotoIntent(this, 0,
                userUid, PhotoHelper.getPhotoUrl(this, items.get(position).getFileName()), canMgr, null,
                items.get(position).getFileName()), 2));
        root.addView(grid);
        setContentView(root);
        refresh();
    }

    void refresh() {
        new AsyncTask<Void, Void, DataFromServer>() {
            @Override
            protected DataFromServer doInBackground(Void... v) {
                return queryFileList(userUid, RES_TYPE_PHOTO);
            }

            @Override
            protected void onPostExecute(DataFromServer dfs) {
                // A null or failed reply keeps the current list unchanged.
                if (dfs == null || !dfs.isSuccess())
                    return;
                // The return value is a JSON array of string arrays. For example,
                // [["a.jpg","2048","3"]] becomes one item of size 2048 with count 3.
                Vector<Vector<String>> rows = new Gson().fromJson((String) dfs.getReturnValue(),
                        new TypeToken<Vector<Vector<String>>>() {}.getType());
                items.clear();
                adapter.clear();
                // A null parse result is treated as no rows, which leaves the grid empty.
                for (Vector<String> row : rows != null ? rows : new Vector<Vector<String>>()) {
                    FileItem item = parseFileItem(row, userUid, RES_TYPE_PHOTO);
                    items.add(item);
                    adapter.add(item.getFileName());
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pick result needs a data URI; the upload screen is opened as request 3.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null)
            startActivityForResult(ActivityIntents.getPreviewAndUploadIntent(this, ImageIntents.DATA_TYPE_URI, data.getData().toString(), userUid), 3);
        else if (resultCode == RESULT_OK)
            refresh();
    }

    @Override
    public void finish() {
        // The count comes from the last successful load; a reload still running when the screen
        // closes is not counted.
        setResult(RESULT_OK, new Intent().putExtra("__current_count_", items.size()));
        super.finish();
    }
}
