/*
 * Reads its arguments by position from the image Intent and builds the layout in code, with an
 * optional delete button above a full-size ImageView. The delete call and the download both run on
 * AsyncTasks and report back on the UI thread. A successful delete sets RESULT_OK and finishes; a
 * failed one leaves the screen as it is. The picture comes from the local path when it names an
 * existing file, and otherwise from url, saved under the cache's profile_photos folder.
 */
package com.selsatec.chat.logic.profile.photo;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.util.ArrayList;

import app.common.AsyncDownloader;
import app.common.ImageIntents;

/**
 * One profile album photo, full screen: a local copy is shown at once, otherwise the photo is
 * downloaded into the cache first. The owner (canMgr "1") can delete it; the album then reloads.
 */
public class ViewPhotoActivity extends Activity {
    private ImageView imageView;

    /** Deletes the photo (or profile voice) fileName of user uid on the server. */
    public static DataFromServer deleteProfileFile(String uid, String fileName) {
        return HttpRestHelper.deleteResource(uid, fileName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order of getViewPhotoIntent: owner uid, then url, canMgr, local path, file name.
        ArrayList<Object> args = ImageIntents.parseImageIntent(getIntent());
        String uid = (String) args.get(1);
        String url = (String) args.get(4);
        // Only the string "1" enables deleting; any other value or a missing entry hides the
        // button.
        boolean canMgr = "1".equals(args.get(5));
        String localPath = (String) args.get(6);
        String fileName = (String) args.get(7);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (canMgr) {
            Button delete = new Button(this);
            delete.setText(R.string.profile_photo_delete);
            delete.setOnClickListener(v -> new AsyncTask<Void, Void, DataFromServer>() {
                @Override
                protected DataFromServer doInBackground(Void... p) {
                    return deleteProfileFile(uid, fileName);
                }

                @Override
                protected void onPostExecute(DataFromServer dfs) {
                    // A null or failed reply keeps the screen open and shows no message.
                    if (dfs != null && dfs.isSuccess()) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }.execute());
            root.addView(delete);
        }
        imageView = new ImageView(this);
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // A local path that is null or not a regular file falls through to the download.
        if (localPath != null && new File(localPath).isFile()) {
            show(localPath);
        } else if (url != null) {
            String dir = getCacheDir() + "/profile_photos";
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... p) {
                    try {
                        // Any exception from the download becomes null, which shows the
                        // load-failed toast.
                        return AsyncDownloader.download(url, dir, 0, fileName, false);
                    } catch (Exception e) {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String savedPath) {
                    if (savedPath != null)
                        show(savedPath);
                    else
                        Toast.makeText(ViewPhotoActivity.this, R.string.image_load_failed, Toast.LENGTH_SHORT).show();
                }
            }.execute();
        }
    }

    private void show(String path) {
        // decodeFile returns null for an image it cannot read, which clears the view.
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }
}
