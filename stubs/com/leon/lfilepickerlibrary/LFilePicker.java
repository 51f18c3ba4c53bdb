/*
 * Stand-in for the LFilePicker library (com.leon.lfilepickerlibrary, not served by a registry):
 * the builder the app calls, starting LFilePickerActivity, which lists a folder and returns the
 * chosen files' absolute paths as the string list extra "paths".
 */
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

public class LFilePicker {
    public static final String EXTRA_PATHS = "paths";
    static final String EXTRA_START_DIR = "startDir";
    static final String EXTRA_MULTI = "multi";

    private Activity activity;
    private int requestCode;
    private boolean multiMode = true;
    private String startDir;

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withMutilyMode(boolean multiMode) {
        this.multiMode = multiMode;
        return this;
    }

    public LFilePicker withMyDefualtDir(String dir) {
        this.startDir = dir;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, LFilePickerActivity.class)
                .putExtra(EXTRA_START_DIR, startDir)
                .putExtra(EXTRA_MULTI, multiMode);
        activity.startActivityForResult(intent, requestCode);
    }
}
