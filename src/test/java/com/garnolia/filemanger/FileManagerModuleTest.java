/*
 * Tests the module's host-facing methods and the filtering rules the scans keep, on top of the
 * shared module fixture. Scan tests write files, call scan with a source and a kind, and inspect
 * callbacks and the event maps in files, whose order matches the returned paths. Permission tests
 * confirm the popup and check which page was started. The remaining tests cover sharing, deleting
 * and moving files through the module's JSCallback results.
 */
package com.garnolia.filemanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.ListView;

import com.garnolia.filemanger.ui.PackagesActivity;
import com.garnolia.filemanger.utils.UriUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The module's jobs as the host calls them, and the rules the scans rest on. */
public class FileManagerModuleTest extends ModuleTestCase {

    @Test
    public void systemScanReportsEachMatchingFileThenFinishes() throws Exception {
        File picture = file("DCIM/t_camera/t_a.jpg", "jpeg");

        List<String> paths = scan(Constants.FILE_SYSTEM, Constants.FIND_PICTURE);

        // The first callback is the initialization state, delivered before any file event.
        assertEquals("state_initialization_success", callbacks.get(0));
        assertTrue(paths.contains(picture.getPath()));
        Map<String, Object> event = files.get(paths.indexOf(picture.getPath()));
        assertEquals("t_a.jpg", event.get("fileName"));
        assertEquals("image/jpeg", event.get("mimeType"));
        // The file's content "jpeg" is 4 bytes, so fileSize is 4.
        assertEquals(4L, event.get("fileSize"));
        // A FILE_SYSTEM scan reports the storage root as each file's origin.
        assertEquals(ROOT, event.get("fileOrigin"));
    }

    @Test
    public void systemScanLeavesOutAndroidDataHiddenEmptyUnknownAndExportFiles() throws Exception {
        File kept = file("Download/t_kept.pdf", "pdf");
        // Excluded because it lies in an export folder; the next four are excluded for
        // Android/data, a leading dot, zero length and an unknown extension.
        File exported = file("Download/export/t_exported.pdf", "pdf");
        File appData = file("Android/data/t.app/t_data.pdf", "pdf");
        File hidden = file("Download/.t_hidden.pdf", "pdf");
        File empty = file("Download/t_empty.pdf", "");
        File unknown = file("Download/t_unknown.qqq", "?");

        List<String> paths = scan(Constants.FILE_SYSTEM, Constants.FIND_FILE);

        assertTrue(paths.contains(kept.getPath()));
        for (File skipped : new File[]{exported, appData, hidden, empty, unknown}) {
            assertFalse(skipped.getPath(), paths.contains(skipped.getPath()));
        }
    }

    @Test
    public void albumAndOtherVideoKindsFindVideosAndRecorderKindFindsAudio() throws Exception {
        File video = file("DCIM/t_camera/t_v.mp4", "mp4");
        File audio = file("Recordings/t_r.mp3", "mp3");

        assertTrue(scan(Constants.FILE_SYSTEM, Constants.FIND_SYS_ALBUM_VIDEO).contains(video.getPath()));
        // Each scan waits on the finish latch once, so the events and the latch are reset between
        // the three scans.
        files.clear();
        finish = new CountDownLatch(1);
        assertTrue(scan(Constants.FILE_SYSTEM, Constants.FIND_OTHER_VIDEO).contains(video.getPath()));
        files.clear();
        finish = new CountDownLatch(1);
        List<String> recorded = scan(Constants.FILE_SYSTEM, Constants.FIND_SYS_RECORDER_AUDIO);
        assertTrue(recorded.contains(audio.getPath()));
        assertFalse(recorded.contains(video.getPath()));
    }

    @Test
    public void belowAndroid10DurationsComeInMillisecondsAndEachPlayerIsReleased() throws Exception {
        File audio = file("Recordings/t_old.mp3", "mp3");
        // Gives the recording a duration of 1234 ms, which the Android 9 path reports unchanged as
        // "1234".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(1234, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The runtime permissions listed in Constants.sPermissions are granted for the run as
        // Android 9.
        shadowOf(page.getApplication()).grantPermissions(Constants.sPermissions);
        androidVersion(28);

        List<String> paths = scan(Constants.FILE_SYSTEM, Constants.FIND_SYS_RECORDER_AUDIO);

        assertEquals("1234", files.get(paths.indexOf(audio.getPath())).get("fileDuration"));
        // Every MediaPlayer created during the scan ends in the END state, that is, released.
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void withoutAllFilesAccessThePopupOpensTheSettingsPage() throws Exception {
        allFilesAccess(false);

        listFileByType(Constants.FILE_SYSTEM, Constants.FIND_PICTURE);
        confirmPopup();

        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        // The settings page is aimed at this app through a package: URI.
        assertEquals(Uri.parse("package:" + page.getPackageName()), started.intent.getData());
        // No callback arrives, because the scan never started.
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void ungrantedWechatFolderOpensThePickerThere() throws Exception {
        listFileByType(Constants.FILE_WECHAT, Constants.FIND_PICTURE);
        confirmPopup();

        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        // The request code the picker is started with is pinned to this value.
        assertEquals(54111, started.requestCode);
        // The picker opens at the document form, not the tree form, of the package's Android/data
        // folder.
        assertEquals("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata%2Fcom.tencent.mm",
                started.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString());
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void allFileBeforeAnyGrantOpensTheBatchScreen() throws Exception {
        listFileByType(Constants.FILE_ALL_FILE, Constants.FIND_PICTURE);
        confirmPopup();

        // The batch screen is started as a plain activity, not for a result.
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(PackagesActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void batchScreenAsksForEachTickedFolderAndPersistsTheGrants() {
        for (String pkg : new String[]{"t.first", "t.second", "t.third"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        PackagesActivity screen = Robolectric.buildActivity(PackagesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_packages);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(list.getItemAtPosition(i));
        // The rows are located by label, and here the labels equal the package names. Only the
        // first and third apps are ticked.
        list.performItemClick(null, names.indexOf("t.first"), 0);
        list.performItemClick(null, names.indexOf("t.third"), 0);

        screen.findViewById(R.id.btn_grant).performClick();
        List<String> asked = new ArrayList<>();
        ShadowActivity.IntentForResult picker;
        // Each picker result triggers the screen's next request, so the loop ends when the queue
        // is empty.
        while ((picker = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            Uri initial = picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
            asked.add(initial.toString());
            Uri tree = DocumentsContract.buildTreeDocumentUri(initial.getAuthority(), DocumentsContract.getDocumentId(initial));
            shadowOf(screen).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(tree)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }

        // Only the two ticked apps were asked for, in list order.
        assertEquals(2, asked.size());
        assertTrue(asked.get(0).endsWith("primary%3AAndroid%2Fdata%2Ft.first"));
        assertTrue(asked.get(1).endsWith("primary%3AAndroid%2Fdata%2Ft.third"));
        // The screen itself persisted both returned trees.
        assertEquals(2, screen.getContentResolver().getPersistedUriPermissions().size());
        assertTrue(Constants.haveAccessTo);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void checkUriPermissionsTellsWhetherAnyGrantIsPersisted() {
        // Preset to true so the check below shows that checkUriPermissions actually clears it.
        Constants.haveAccessTo = true;
        module.checkUriPermissions();
        assertFalse(Constants.haveAccessTo);

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Ft.app");
        // pathToTreeUri maps a storage path to the tree URI with an encoded primary: id.
        assertEquals(tree, UriUtils.pathToTreeUri(ROOT + "/Android/data/t.app"));
        page.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        module.checkUriPermissions();
        assertTrue(Constants.haveAccessTo);
    }

    @Test
    public void shutdownStopsARunningScan() throws Exception {
        List<String> pictures = new ArrayList<>();
        for (int i = 0; i < 10; i++) pictures.add(file("DCIM/t_many/t_" + i + ".png", "png").getPath());
        listFileByType(Constants.FILE_SYSTEM, Constants.FIND_PICTURE);
        // Gives the scan time to start before shutdown is called.
        Thread.sleep(300);

        module.shutdown();

        // Even when stopped, the scan still signals its finish within 5 s.
        assertTrue(finish.await(5, TimeUnit.SECONDS));
        int reported = 0;
        for (Map<String, Object> file : files) if (pictures.contains(file.get("filePath"))) reported++;
        // Fewer than all ten pictures were reported, so the scan stopped early.
        assertTrue("reported " + reported, reported < pictures.size());
    }

    @Test
    public void shareFileOpensAChooserWithAFileProviderUri() throws Exception {
        File picture = file("DCIM/t_share.jpg", "jpeg");

        module.shareFile(picture.getPath());

        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The shared file is exposed through the app's FileProvider under its external root, not
        // as a raw file path.
        assertEquals("content://com.garnolia.filemanger.fileprovider/external/DCIM/t_share.jpg",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        androidVersion(28);
        // Run again as Android 9, the stream is still a content URI.
        module.shareFile(picture.getPath());
        send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void deleteFileRemovesAFolder() throws Exception {
        File folder = file("t_delete/t_a.txt", "a").getParentFile();

        // callbacks::add acts as the JSCallback, so the result lands in callbacks.
        module.deleteFile(folder.getPath(), callbacks::add);

        assertFalse(folder.exists());
        assertEquals(List.of(true), callbacks);
    }

    @Test
    public void exportFileMovesAFileAndAnswersFalseForAMissingPath() throws Exception {
        File source = file("t_move/t_a.txt", "a");
        File dest = new File(ROOT, "t_move/export/t_a.txt");

        module.exportFile(source.getPath(), dest.getPath(), callbacks::add);
        // A missing source answers false. The "2" suffix keeps this call off the first move's
        // destination.
        module.exportFile(ROOT + "/t_missing", dest.getPath() + "2", callbacks::add);

        assertFalse(source.exists());
        assertTrue(dest.exists());
        assertEquals(List.of(true, false), callbacks);
    }
}
