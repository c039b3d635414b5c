/*
 * Stand-in for the file-chooser library com.obsez.android.lib.filechooser, which no reachable
 * registry serves. Written from the app's callers only: a dialog that browses the device's external
 * storage, one row per folder or file, and hands back the file that is picked.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private final Context context;
    private final File root = Environment.getExternalStorageDirectory();
    private final List<File> entries = new ArrayList<>();
    private boolean titleFollowsDir = false;
    private int rowLayout = android.R.layout.simple_list_item_1;
    private Result result;
    private DialogInterface.OnCancelListener onCancelListener;
    private ArrayAdapter<String> adapter;
    private AlertDialog dialog;

    public ChooserDialog(Context context) {
        this.context = context;
    }

    public ChooserDialog titleFollowsDir(boolean follows) {
        titleFollowsDir = follows;
        return this;
    }

    public ChooserDialog withRowLayoutView(int layout) {
        rowLayout = layout;
        return this;
    }

    public ChooserDialog withChosenListener(Result listener) {
        result = listener;
        return this;
    }

    public ChooserDialog withOnCancelListener(DialogInterface.OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public ChooserDialog build() {
        adapter = new ArrayAdapter<>(context, rowLayout);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(entries.get(position));
            }
        });
        dialog = new AlertDialog.Builder(context)
                .setTitle(titleFollowsDir ? root.getPath() : null)
                .setView(list)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                    }
                })
                .setOnCancelListener(onCancelListener)
                .create();
        list(root);
        return this;
    }

    public ChooserDialog show() {
        dialog.show();
        return this;
    }

    private void open(File file) {
        if (file.isDirectory()) {
            list(file);
        } else {
            dialog.dismiss();
            result.onChoosePath(file.getAbsolutePath(), file);
        }
    }

    // The first row of any folder below the storage root goes back up to its parent.
    private void list(File dir) {
        entries.clear();
        adapter.clear();
        if (!dir.equals(root)) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                entries.add(f);
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        if (titleFollowsDir) {
            dialog.setTitle(dir.getPath());
        }
    }
}
