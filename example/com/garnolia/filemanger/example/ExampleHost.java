/*
 * Runs the plug-in's module on a simulated phone under Robolectric, with storage at ROOT and the
 * user's answers taken from options. run() parses the -Dexample property into options and method
 * calls, then prepares storage, app-ops access and installed packages. It builds a Page, creates
 * the module class named in package.json, and dispatches each call by reflection through call().
 * After every call, answer() clears dialogs and started pages on the main looper as the user
 * would, and hands the batch screen to grantInBatch. The event listeners and waitForFinish share
 * lastEvent and finishes, so a call that starts a scan blocks until the module goes quiet.
 */
package com.garnolia.filemanger.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.ListView;

import com.android.externalstorage.ExternalStorageProvider;
import com.blankj.utilcode.util.Utils;
import com.garnolia.filemanger.Constants;
import com.garnolia.filemanger.R;
import com.garnolia.filemanger.ui.PackagesActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The example host, not a test: a uni-app page on a phone under Robolectric, with the phone's
 * storage at /storage/emulated/0. It loads the module named in package.json, calls the methods
 * given in -Dexample, in order, and answers as the phone's user would:
 * --access=no (no all-files access at first; the settings page turns it on), --popup=cancel,
 * --apps=pkg,pkg (installed apps), --tick=pkg,pkg (ticked on the batch screen).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Used both as a real directory on this machine and as the shadowed external storage, so files
     * the module writes land on disk under this path.
     */
    static final String ROOT = "/storage/emulated/0";
    /**
     * A word in this list starts a new call, and any other plain word becomes a string argument of
     * the latest call.
     */
    static final List<String> METHODS = Arrays.asList(
            "listFileByType", "shareFile", "deleteFile", "exportFile", "checkUriPermissions", "shutdown");

    /** The page: hands its activity results to the module, as the host does. */
    public static class Page extends Activity {
        /**
         * Assigned in run() after the activity is set up. Results only arrive later, when answer()
         * feeds a picker result back, so the field is already set by then.
         */
        UniModule module;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Forwarding the result here is how the module learns what the user picked in a page
            // it started for a result.
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Maps an option name to its value, and a bare flag maps to "yes". For example
     * "--popup=cancel" gives popup→cancel, and "--access" alone gives access→yes.
     */
    final Map<String, String> options = new HashMap<>();
    /**
     * Volatile because the event listeners may fire on the module's own threads while
     * waitForFinish polls on the test thread.
     */
    volatile long lastEvent;
    /**
     * Counts event_state events since the last reset in waitForFinish.
     */
    volatile int finishes;

    /**
     * Runs this class through JUnitCore outside a build tool. It prints each failure's trace and
     * exits with 0 on success and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<List<String>> calls = new ArrayList<>();
        // For example, "--apps=a,b listFileByType x y shutdown" yields apps→a,b and the calls
        // [listFileByType, x, y] and [shutdown]. An empty property splits to one empty word, which
        // the isEmpty branch ignores.
        for (String word : System.getProperty("example", "").trim().split("\\s+")) {
            if (word.startsWith("--")) {
                // The limit of 2 keeps any later '=' inside the value.
                String[] option = word.substring(2).split("=", 2);
                options.put(option[0], option.length > 1 ? option[1] : "yes");
            } else if (METHODS.contains(word)) {
                calls.add(new ArrayList<>(Arrays.asList(word)));
            } else if (!word.isEmpty()) {
                // Attaches the word to the latest call, so the first plain word must be a method
                // name or there is no call to attach it to.
                calls.get(calls.size() - 1).add(word);
            }
        }

        // The phone: its storage, its installed apps, and all-files access as the user left it.
        Files.createDirectories(Paths.get(ROOT));
        // Together with the next two lines, this makes Environment report ROOT as mounted external
        // storage.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(ROOT));
        ShadowEnvironment.addExternalDir(ROOT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // utilcode's own provider does this in the host app's merged manifest
        Utils.init(RuntimeEnvironment.getApplication());
        // Registers the platform's external-storage document provider under its authority, so
        // document and tree URIs resolve to files under ROOT.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        // Access is granted unless the option is exactly "no", so a bare --access still grants it.
        allFilesAccess(!"no".equals(options.get("access")));
        // Splitting an empty string yields one empty element, which the isEmpty check skips.
        for (String pkg : options.getOrDefault("apps", "").split(",")) {
            if (pkg.isEmpty()) continue;
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }

        // The host: loads the module class named in the plug-in's package.json.
        JSONObject plugin = new JSONObject(new String(Files.readAllBytes(Paths.get("package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        // The activity is built through setup() before the module exists, so the module's
        // WXSDKInstance gets a live activity as its context.
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        // Takes the first plugin entry's "class". That class needs a public no-argument
        // constructor.
        page.module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        page.module.mWXSDKInstance = new WXSDKInstance(page);
        page.module.mWXSDKInstance.addEventListener("event_file", data -> event("event_file", data));
        // Each event_state event counts as a finish, which is what waitForFinish waits for.
        page.module.mWXSDKInstance.addEventListener("event_state", data -> {
            event("event_state", data);
            finishes++;
        });

        // Becomes true once a call's callbacks include the initialization state, and is cleared
        // only after waitForFinish.
        boolean scanning = false;
        for (int i = 0; i < calls.size(); i++) {
            List<String> call = calls.get(i);
            System.out.println("> " + String.join(" ", call));
            // The method has returned by now, either run inline or joined, so any callback it made
            // synchronously is already in results.
            List<Object> results = call(page.module, call);
            // The user answers straight after each call, so popups and pickers are settled before
            // the next call runs.
            answer(page);
            if (call.get(0).equals("checkUriPermissions")) System.out.println("haveAccessTo: " + Constants.haveAccessTo);
            scanning |= results.contains("state_initialization_success");
            // When the next call is shutdown, this sleeps 1 s instead of waiting, so shutdown
            // lands on a running scan. scanning stays true, so the pass after shutdown falls into
            // waitForFinish.
            if (scanning && i + 1 < calls.size() && calls.get(i + 1).get(0).equals("shutdown")) {
                Thread.sleep(1_000); // the next call stops the scan while it runs
            } else if (scanning) {
                waitForFinish();
                scanning = false;
            }
        }
    }

    void event(String name, Object data) {
        // Stamps the time so waitForFinish can measure how long the module has been quiet.
        lastEvent = System.currentTimeMillis();
        System.out.println(name + " " + data);
    }

    /**
     * Uses the first public method, in getMethods order, whose name matches and whose parameter
     * count is at least the number of string arguments. The strings fill the leading parameters,
     * and the next parameter, if any, gets a JSCallback that records what it receives. For
     * example, listFileByType with two strings and three parameters gets [a, b, callback]; with
     * more parameters than that, the rest stay null.
     */
    List<Object> call(Object module, List<String> call) throws Exception {
        List<Object> results = new ArrayList<>();
        for (Method method : module.getClass().getMethods()) {
            int strings = call.size() - 1;
            if (!method.getName().equals(call.get(0)) || method.getParameterCount() < strings) continue;
            Object[] args = new Object[method.getParameterCount()];
            System.arraycopy(call.toArray(), 1, args, 0, strings);
            if (args.length > strings) {
                args[strings] = (JSCallback) data -> {
                    System.out.println("callback " + call.get(0) + ": " + data);
                    results.add(data);
                };
            }
            Thread thread = new Thread(() -> {
                try {
                    // A ReflectiveOperationException, which includes one thrown inside the method,
                    // is printed rather than rethrown, so call still returns what it collected.
                    method.invoke(module, args);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            });
            UniJSMethod annotation = method.getAnnotation(UniJSMethod.class);
            // run() executes the method on the current thread without starting one. Methods marked
            // off the UI thread run on a started thread that is joined, so call blocks until they
            // return.
            if (annotation == null || annotation.uiThread()) {
                thread.run();
            } else {
                thread.start();
                thread.join();
            }
            return results;
        }
        // An unknown name is reported and yields an empty result list.
        System.out.println("no such method: " + call.get(0));
        return results;
    }

    /** The user: answers the popups and the pages the module opens, until none is left. */
    void answer(Activity activity) {
        // Each pass idles the main looper and then handles one showing dialog or one page started
        // for a result, checking dialogs first. It returns when neither is left.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog stays the latest after it is dismissed, so isShowing stops it from
            // being clicked again.
            if (dialog != null && dialog.isShowing()) {
                boolean confirm = !"cancel".equals(options.get("popup"));
                System.out.println("popup: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                        + (confirm ? " -> confirm" : " -> cancel"));
                // Clicking runs the module's button listener, which may start pages that a later
                // pass then handles.
                dialog.getButton(confirm ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                continue;
            }
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started == null) return;
            Intent intent = started.intent;
            System.out.println("activity: " + intent.getAction() + " " + intent.getData()
                    + (intent.getComponent() != null ? " " + intent.getComponent().getClassName() : "")
                    + " request " + started.requestCode);
            // The user grants access through app ops only; no result is delivered back to the
            // activity.
            if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(intent.getAction())) {
                allFilesAccess(true);
                System.out.println("  the user turns on all-files access");
            } else if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())) {
                Uri initial = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
                // The user picks exactly the folder the picker opened at. A document URI
                // .../document/primary%3AAndroid%2Fdata%2Fx becomes the tree URI
                // .../tree/primary%3AAndroid%2Fdata%2Fx. This needs EXTRA_INITIAL_URI to be set.
                Uri tree = DocumentsContract.buildTreeDocumentUri(initial.getAuthority(), DocumentsContract.getDocumentId(initial));
                System.out.println("  picker opened at " + initial + ", the user chooses " + tree);
                Intent data = new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // The result goes to this activity's onActivityResult, which is the Page or the
                // batch screen depending on who started the picker.
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, data);
            } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // The share target is only printed; no app receives it.
                System.out.println("  share " + send.getType() + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
            } else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PackagesActivity.class.getName())) {
                grantInBatch(intent);
            }
        }
    }

    void grantInBatch(Intent intent) {
        // The batch screen is created from the very intent the module started, in its own activity
        // controller.
        ActivityController<PackagesActivity> controller = Robolectric.buildActivity(PackagesActivity.class, intent).setup();
        PackagesActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.list_packages);
        // With no --tick option this becomes a list holding one empty string, which matches no
        // ordinary label.
        List<String> tick = Arrays.asList(options.getOrDefault("tick", "").split(","));
        for (int i = 0; i < list.getCount(); i++) {
            String name = (String) list.getItemAtPosition(i);
            System.out.println("  app " + name + (tick.contains(name) ? " [ticked]" : ""));
            // In the multiple-choice list, this toggles the row's check and fires the screen's
            // listener, which records the selection.
            if (tick.contains(name)) list.performItemClick(null, i, i);
        }
        screen.findViewById(R.id.btn_grant).performClick();
        // Recursing into answer(screen) serves the pickers the screen opens one after another,
        // since each result triggers its next request.
        answer(screen);
        System.out.println("  batch screen finished: " + screen.isFinishing() + ", grants "
                + RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions());
    }

    void allFilesAccess(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the all-files-access app op for this app's uid; MODE_ERRORED stands for the access
        // being off.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Waits for the first finish, then while more events come; 60 seconds at most. */
    void waitForFinish() throws InterruptedException {
        // Caps the whole wait at 60 s, measured from this call.
        long deadline = System.currentTimeMillis() + 60_000;
        // Restarts the quiet period now, so an event left over from an earlier call does not end
        // the wait at once.
        lastEvent = System.currentTimeMillis();
        // Keeps waiting until at least one finish has been seen and 2 s have passed without
        // events. For example, a finish at 5.0 s and a last event at 5.1 s end the wait at about
        // 7.1 s.
        while (finishes == 0 || System.currentTimeMillis() - lastEvent < 2_000) {
            if (System.currentTimeMillis() > deadline) {
                System.out.println("no finish within 60 s");
                return;
            }
            Thread.sleep(100);
        }
        // Cleared so the next scan waits for its own finish.
        finishes = 0;
    }
}
