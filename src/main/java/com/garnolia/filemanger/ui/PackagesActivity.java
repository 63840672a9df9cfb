/*
 * Lists every installed application, one row per app, and lets the user tick some of them.
 * Pressing the grant button queues the ticked apps in pending, and requestNext opens the
 * folder-access page for the head of the queue. onActivityResult saves the tree on success and
 * moves on either way. Once the queue is empty, requestNext sets Constants.haveAccessTo from the
 * persisted grants and finishes the screen.
 */
package com.garnolia.filemanger.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ImageUtils;
import com.garnolia.filemanger.Constants;
import com.garnolia.filemanger.R;
import com.garnolia.filemanger.entity.AppInfo;
import com.garnolia.filemanger.utils.PermissionUtils;
import com.garnolia.filemanger.utils.UriUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Android 13+ 批量授权：勾选应用后，逐个申请其 Android/data 目录的访问权限。
 */
public class PackagesActivity extends Activity {

    /**
     * Filled in the same loop and order as the list's names, so a list position indexes straight
     * into this list.
     */
    private final List<AppInfo> appInfos = new ArrayList<>();

    // 待申请的已勾选应用
    private final LinkedList<AppInfo> pending = new LinkedList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packages);

        PackageManager pm = getPackageManager();
        List<String> names = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // The app's folder under Android/data. For a package t.first, the picker later opens
            // at a URI ending primary%3AAndroid%2Fdata%2Ft.first.
            String folder = Constants.STORAGE_ANDROID_DATA_PATH + info.packageName;
            String name = info.loadLabel(pm).toString();
            appInfos.add(new AppInfo(folder, name, info.packageName, false,
                    ImageUtils.drawable2Bytes(info.loadIcon(pm)), UriUtils.pathToUri(folder, false).toString()));
            names.add(name);
        }

        ListView listView = findViewById(R.id.list_packages);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Reads the checked state after the list has toggled it, so the selection follows both
        // ticking and unticking.
        listView.setOnItemClickListener((parent, view, position, id) ->
                appInfos.get(position).setSelected(listView.isItemChecked(position)));

        findViewById(R.id.btn_grant).setOnClickListener(v -> {
            // Clearing first means a second press starts over from the current ticks.
            pending.clear();
            for (AppInfo appInfo : appInfos) {
                if (appInfo.isSelected()) pending.add(appInfo);
            }
            requestNext();
        });
    }

    private void requestNext() {
        if (pending.isEmpty()) {
            // True when any grant is persisted, including ones from before this batch.
            Constants.haveAccessTo = !UriUtils.getUriPermissions(this).isEmpty();
            finish();
            return;
        }
        // poll removes the head, so each ticked app is asked for exactly once.
        PermissionUtils.goApplyUriPermissionPage(Uri.parse(pending.poll().getUri()), this, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored. For ours, a cancelled pick still moves on to the next
        // app.
        if (requestCode != PermissionUtils.PERMISSION_REQUEST_CODE) return;
        if (resultCode == RESULT_OK) {
            UriUtils.saveTreeUri(data, this);
        }
        requestNext();
    }
}
