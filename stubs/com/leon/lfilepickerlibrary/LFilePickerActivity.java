/*
 * Stand-in for the LFilePicker library's picker screen: lists the folders and files of a folder
 * (folders first, by name); tapping a folder opens it, tapping a file returns it (single mode) or
 * toggles it, and "OK" returns the ticked files (multi mode). The result holds the absolute paths.
 */
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Each row of the adapter has the same index as its file in entries, so a tap at position n opens
 * or picks entries.get(n). Changing folder through show clears the ticks and picked, so a
 * selection never carries over between folders. In multi mode OK returns picked in tap order, even
 * when it is empty.
 */
public class LFilePickerActivity extends Activity {
    private final List<File> entries = new ArrayList<>();
    private final ArrayList<String> picked = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView list;
    private boolean multi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multi = getIntent().getBooleanExtra(LFilePicker.EXTRA_MULTI, true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        list = new ListView(this);
        list.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onPick(entries.get(position)));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (multi) {
            Button ok = new Button(this);
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(v -> finishWith(picked));
            root.addView(ok);
        }
        setContentView(root);
        String start = getIntent().getStringExtra(LFilePicker.EXTRA_START_DIR);
        File dir = start != null ? new File(start) : Environment.getExternalStorageDirectory();
        if (!dir.isDirectory())
            dir.mkdirs();
        show(dir);
    }

    private void show(File dir) {
        File[] files = dir.listFiles();
        entries.clear();
        if (files != null) {
            entries.addAll(Arrays.asList(files));
            entries.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
        }
        adapter.clear();
        for (File f : entries)
            adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        list.clearChoices();
        picked.clear();
        setTitle(dir.getAbsolutePath());
    }

    private void onPick(File f) {
        if (f.isDirectory()) {
            show(f);
        } else if (!multi) {
            finishWith(new ArrayList<>(Arrays.asList(f.getAbsolutePath())));
        } else if (!picked.remove(f.getAbsolutePath())) {
            picked.add(f.getAbsolutePath());
        }
    }

    private void finishWith(ArrayList<String> paths) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(LFilePicker.EXTRA_PATHS, paths));
        finish();
    }
}
