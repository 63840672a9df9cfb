/*
 * Tests the scans that read app folders under Android/data through persisted document-tree grants.
 * Each test writes files under the simulated storage, grants a package's tree, runs a scan and
 * inspects the collected event maps in files. Files found in a granted tree are reported as copies
 * under a .temp folder in the app's documents path. Their fileOrigin is the original folder and
 * their documentUri is the document inside the granted tree.
 */
package com.garnolia.filemanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.garnolia.filemanger.utils.UriUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The wechat, qq, all_file and other scans, with Android/data read through granted folder trees. */
public class AndroidDataScanTest extends ModuleTestCase {

    /**
     * The folder where the scans write copies of files read from granted trees, with each copy
     * keeping its storage-relative path.
     */
    private File copies;

    @Before
    public void findCopies() {
        copies = new File(PathUtils.getExternalDocumentsPath(), ".temp");
    }

    @After
    public void removeCopies() {
        // Removed after each test so copies left by one test cannot satisfy or disturb the next.
        FileUtils.delete(copies);
    }

    private void grant(String pkg) {
        // Persists read and write on the tree URI of Android/data/<pkg>; passing true to pathToUri
        // gives that tree form.
        page.getContentResolver().takePersistableUriPermission(UriUtils.pathToUri(Constants.STORAGE_ANDROID_DATA_PATH + pkg, true),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private Map<String, Object> event(String fileName) {
        // Returns the first event with that file name, or null if none was reported.
        for (Map<String, Object> file : files) if (fileName.equals(file.get("fileName"))) return file;
        return null;
    }

    @Test
    public void wechatScanReportsItsFolderAndCopiesOfItsGrantedTree() throws Exception {
        File picture = file("Pictures/WeiXin/t_w.jpg", "jpeg");
        file("Android/data/com.tencent.mm/t_micro/t_m.jpg", "mm jpeg");
        grant("com.tencent.mm");

        List<String> paths = scan(Constants.FILE_WECHAT, Constants.FIND_PICTURE);

        assertTrue(paths.contains(picture.getPath()));
        Map<String, Object> copy = event("t_m.jpg");
        // The copy mirrors the original's path below Android/data inside the copies folder.
        assertEquals(new File(copies, "Android/data/com.tencent.mm/t_micro/t_m.jpg").getPath(), copy.get("filePath"));
        assertEquals(ROOT + "/Android/data/com.tencent.mm/t_micro", copy.get("fileOrigin"));
        // The document URI nests the file's document id, with slashes encoded as %2F, under the
        // tree id of the granted package folder.
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mm"
                + "/document/primary%3AAndroid%2Fdata%2Fcom.tencent.mm%2Ft_micro%2Ft_m.jpg", copy.get("documentUri"));
        // A .nomedia marker is written in the copies folder.
        assertTrue(new File(copies, ".nomedia").exists());
    }

    @Test
    public void qqScanReportsItsFolderAndCopiesOfItsGrantedTree() throws Exception {
        File picture = file("Tencent/QQ_Images/t_q.png", "png");
        file("Android/data/com.tencent.mobileqq/t_q.jpg", "qq jpeg");
        grant("com.tencent.mobileqq");

        List<String> paths = scan(Constants.FILE_QQ_MOBILE, Constants.FIND_PICTURE);

        assertTrue(paths.contains(picture.getPath()));
        assertEquals(new File(copies, "Android/data/com.tencent.mobileqq/t_q.jpg").getPath(), event("t_q.jpg").get("filePath"));
    }

    @Test
    public void allFileScanReportsTheRootAndEveryGrantedTree() throws Exception {
        File picture = file("DCIM/t_all.jpg", "jpeg");
        file("Android/data/t.first/t_same.jpg", "first");
        file("Android/data/t.second/t_same.jpg", "second");
        grant("t.first");
        grant("t.second");
        // Refreshes Constants.haveAccessTo so that FILE_ALL_FILE finds a grant and scans instead
        // of opening the batch screen.
        module.checkUriPermissions();

        List<String> paths = scan(Constants.FILE_ALL_FILE, Constants.FIND_PICTURE);

        assertTrue(paths.contains(picture.getPath()));
        // Both files share a name, but each copy keeps its package folder, so neither overwrites
        // the other.
        assertEquals("first", new String(Files.readAllBytes(new File(copies, "Android/data/t.first/t_same.jpg").toPath())));
        assertEquals("second", new String(Files.readAllBytes(new File(copies, "Android/data/t.second/t_same.jpg").toPath())));
        assertTrue(paths.contains(new File(copies, "Android/data/t.second/t_same.jpg").getPath()));
    }

    @Test
    public void albumVideoKindFinishesAlthoughFoldersAreGranted() throws Exception {
        File video = file("DCIM/t_camera/t_v.mp4", "mp4");
        // The granted package has no files, so the only match is the camera video; the test checks
        // that the scan still finishes.
        grant("t.app");
        module.checkUriPermissions();

        assertTrue(scan(Constants.FILE_ALL_FILE, Constants.FIND_SYS_ALBUM_VIDEO).contains(video.getPath()));
    }

    @Test
    public void otherScanDropsCopiesFromWechatAndQqTrees() throws Exception {
        file("Android/data/com.tencent.mm/t_from_wechat.jpg", "wechat");
        file("Android/data/t.app/t_from_app.jpg", "app");
        grant("com.tencent.mm");
        grant("t.app");

        // FILE_OTHER keeps copies from ordinary granted trees but leaves out those from the
        // FILE_WECHAT package's tree.
        List<String> paths = scan(Constants.FILE_OTHER, Constants.FIND_PICTURE);

        assertTrue(paths.contains(new File(copies, "Android/data/t.app/t_from_app.jpg").getPath()));
        assertFalse(paths.contains(new File(copies, "Android/data/com.tencent.mm/t_from_wechat.jpg").getPath()));
    }

    @Test
    public void aNewCopyIsReportedOnceWrittenAndAStaleOneIsCopiedAgain() throws Exception {
        file("Android/data/com.tencent.mm/t_new.jpg", "new picture");
        file("Android/data/com.tencent.mm/t_old.jpg", "changed picture");
        // Plants a copy whose content differs from the original, standing for a copy left by an
        // earlier scan.
        File old = new File(copies, "Android/data/com.tencent.mm/t_old.jpg");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old copy".getBytes());
        List<String> atEvent = new CopyOnWriteArrayList<>();
        module.mWXSDKInstance.addEventListener("event_file", data -> {
            try {
                // Reads the copy at the moment its event fires, which proves the file is fully
                // written before it is reported.
                atEvent.add(new String(Files.readAllBytes(new File((String) ((Map<?, ?>) data).get("filePath")).toPath())));
            } catch (Exception e) {
                atEvent.add(e.toString());
            }
        });
        grant("com.tencent.mm");

        scan(Constants.FILE_WECHAT, Constants.FIND_PICTURE);

        assertTrue(atEvent.toString(), atEvent.contains("new picture"));
        assertTrue(atEvent.toString(), atEvent.contains("changed picture"));
        // The planted content is never seen, so the original was copied again over the planted
        // copy.
        assertFalse(atEvent.toString(), atEvent.contains("old copy"));
    }

    @Test
    public void dotNamedAndEmptyDocumentsAreSkipped() throws Exception {
        file("Android/data/com.tencent.mm/.t_hidden.jpg", "hidden");
        file("Android/data/com.tencent.mm/t_empty.jpg", "");
        file("Android/data/com.tencent.mm/t_seen.jpg", "seen");
        grant("com.tencent.mm");

        scan(Constants.FILE_WECHAT, Constants.FIND_PICTURE);

        // The scan did run and report the visible file, so the two nulls below come from skipping
        // rather than from an empty scan.
        assertTrue(event("t_seen.jpg") != null);
        assertEquals(null, event(".t_hidden.jpg"));
        assertEquals(null, event("t_empty.jpg"));
        assertFalse(new File(copies, "Android/data/com.tencent.mm/.t_hidden.jpg").exists());
        assertFalse(new File(copies, "Android/data/com.tencent.mm/t_empty.jpg").exists());
    }
}
