/*
 * Measures each directory from categoryDirs() and rebuilds one row per category, with its size and
 * a clear button, followed by a total line. Every clear action, for one row or for all, deletes
 * the directory contents through UserActivity and then calls refresh() again. The sizes and the
 * button states therefore reflect the disk after the delete. NAMES and categoryDirs() are matched
 * by index.
 */
package com.selsatec.chat.logic.more;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 存储空间管理：按类别（图片、文件、视频、语音、文档缓存）列出本机缓存占用，可逐类或全部清除。
 * 目录与 UserActivity 的“清除缓存”一致。
 */
public class StorageManagementActivity extends ActivityRoot {

    /**
     * Labels in the same order as categoryDirs(); refresh() indexes both with i, so a new category
     * must be added to both.
     */
    private static final int[] NAMES = {R.string.storage_images, R.string.storage_files,
            R.string.storage_videos, R.string.storage_voices, R.string.storage_documents};

    private LinearLayout listLayout;
    private TextView totalView;

    /**
     * The first four paths sit under UserActivity's files directory and end in a slash; the fifth
     * is the app cache's documents folder without one.
     */
    static String[] categoryDirs() {
        String files = UserActivity.getFilesDirPath();
        return new String[]{files + "/image/download/", files + "/file/download/", files + "/video/download/",
                files + "/record/download/",
                com.selsatec.chat.MyApplication.getInstance().getCacheDir().getAbsolutePath() + "/documents"};
    }

    /** 以 MB（1 GB 起以 GB）显示，与 UserActivity 的缓存大小同一换算。 */
    static String formatSize(double gb) {
        DecimalFormat f = new DecimalFormat("#.##");
        // Values under 1 are multiplied by 1000, not 1024: 0.25 gives "250MB" and 1.5 gives
        // "1.5GB". The pattern drops trailing zeros, so 2.0 gives "2GB".
        return gb >= 1 ? f.format(gb) + "GB" : f.format(gb * 1000) + "MB";
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.storage_management_title_bar;
        setContentView(R.layout.storage_management_activity);
        setTitle(R.string.storage_management_title);
        listLayout = findViewById(R.id.storage_management_list);
        totalView = findViewById(R.id.storage_management_total);
        findViewById(R.id.storage_management_clear_all).setOnClickListener(v -> {
            for (String dir : categoryDirs()) {
                UserActivity.deleteDirectoryContents(dir);
            }
            refresh();
        });
        refresh();
    }

    private void refresh() {
        listLayout.removeAllViews();
        String[] dirs = categoryDirs();
        double total = 0;
        for (int i = 0; i < dirs.length; i++) {
            final String dir = dirs[i];
            // A directory that does not exist counts as 0 and is not measured.
            double size = new File(dir).exists() ? UserActivity.getDirectorySizeGb(dir) : 0;
            total += size;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView name = new TextView(this);
            name.setText(getString(NAMES[i]) + "  " + formatSize(size));
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button clear = new Button(this);
            clear.setText(R.string.storage_clear);
            // The button of an empty category is disabled.
            clear.setEnabled(size > 0);
            clear.setOnClickListener((View v) -> {
                UserActivity.deleteDirectoryContents(dir);
                refresh();
            });
            row.addView(clear);
            listLayout.addView(row);
        }
        totalView.setText(getString(R.string.storage_total) + "  " + formatSize(total));
    }
}
