package com.garnolia.filemanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.android.externalstorage.ExternalStorageProvider;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.Utils;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, as the example does it: a page, the module with its instance and listeners,
 * and the phone's storage at /storage/emulated/0, where each test's files are removed after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestCase {
    protected static final String ROOT = "/storage/emulated/0";

    protected Activity page;
    protected FileManagerModule module;
    protected final List<Map<String, Object>> files = new CopyOnWriteArrayList<>();
    protected final List<Object> callbacks = new CopyOnWriteArrayList<>();
    protected volatile CountDownLatch finish = new CountDownLatch(1);
    private final List<File> created = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        // Robolectric's files are real host files, so the storage root must exist on disk before
        // Environment is pointed at it.
        Files.createDirectories(Paths.get(ROOT));
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(ROOT));
        ShadowEnvironment.addExternalDir(ROOT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Utils.init(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        allFilesAccess(true);
        // The static flag is reset here so that each test starts without access.
        Constants.haveAccessTo = false;
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new FileManagerModule();
        module.mWXSDKInstance = new WXSDKInstance(page);
        // A new test instance gets empty lists and a new latch, so events never carry over between
        // tests.
        module.mWXSDKInstance.addEventListener("event_file", data -> files.add((Map<String, Object>) data));
        // The latch starts at 1, so the first state event releases scan().
        module.mWXSDKInstance.addEventListener("event_state", data -> finish.countDown());
    }

    @After
    public void removeFiles() {
        for (File file : created) FileUtils.delete(file);
        // SDK_INT is static and outlives the test, so it is put back to the configured API level.
        androidVersion(RuntimeEnvironment.getApiLevel());
    }

    /** Plays a phone with this Android version until the test ends. */
    protected void androidVersion(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    protected void allFilesAccess(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // Turning access off gives MODE_ERRORED rather than MODE_IGNORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Writes a file below the storage root; the first folder it creates (or the file) is removed after the test. */
    protected File file(String path, String content) throws Exception {
        File file = new File(ROOT, path);
        // Climbs to the highest missing folder, so deleting it removes all this call made; for
        // "a/b/c.txt" with no "a" it records ROOT/a.
        File top = file;
        while (!top.getParentFile().exists()) top = top.getParentFile();
        created.add(top);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Calls listFileByType as the host does (off the main thread) and shows any popup it asks for. */
    protected void listFileByType(String type, String kind) throws Exception {
        Thread thread = new Thread(() -> module.listFileByType(type, kind, callbacks::add));
        thread.start();
        // join returns when the call returns; results may still arrive later as events.
        thread.join();
        // Runs what the worker thread posted to the main thread, such as the popup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scans and waits for finish; returns the paths reported. */
    protected List<String> scan(String type, String kind) throws Exception {
        listFileByType(type, kind);
        // Fails the test if no state event comes within 30 seconds.
        assertTrue("finish", finish.await(30, TimeUnit.SECONDS));
        List<String> paths = new ArrayList<>();
        for (Map<String, Object> file : files) paths.add((String) file.get("filePath"));
        return paths;
    }

    /** The user confirms the popup the module shows. */
    protected void confirmPopup() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the confirm handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
