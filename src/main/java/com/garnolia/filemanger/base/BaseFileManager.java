/*
 * Finds media and document files of one requested kind and hands each match, as a FileBean, to
 * updateFileData, which is empty here and open to override. getListFile queues work on a single
 * worker thread: first a java.nio walk of the given folder paths, then, on API 30 and above, a
 * Storage Access Framework scan of tree URIs that copies matching documents into destPath and
 * reports the copies. The static running flag is shared by every walk and scan; shutdown clears it
 * to stop them and getListFile sets it again. When the last queued task ends, finished() sends a
 * finish event to the Weex instance last passed in.
 */
package com.garnolia.filemanger.base;

import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PathUtils;
import com.garnolia.filemanger.Constants;
import com.garnolia.filemanger.entity.FileBean;
import com.garnolia.filemanger.impl.FileMangerImpl;
import com.garnolia.filemanger.impl.ObserverImpl;
import com.garnolia.filemanger.utils.UriUtils;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Abstract; its updateFileData and single-path getListFile do nothing, so what is done with each
 * found file is left to overriding code.
 */
public abstract class BaseFileManager extends UniModule implements FileMangerImpl {

    /**
     * One worker runs queued tasks in submission order, so a URI scan never starts before the path
     * walk queued just ahead of it has ended.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Instance from the latest getListFile call; finished() sends its event here.
     */
    private WXSDKInstance wxsdkInstance;

    /**
     * Static, so clearing it in shutdown stops walks and scans started by every instance of this
     * class; volatile so the worker sees a change made from the calling thread.
     */
    private static volatile boolean running = true;


    protected ObserverImpl observer;

    /**
     * Keeps a single observer; a later call replaces the earlier one.
     */
    public void addObserver(ObserverImpl observer) {
        this.observer = observer;
    }

    /**
     * Receives each matching file from both the path walk and the URI scan; empty here.
     */
    @Override
    public void updateFileData(FileBean fileBean) {
    }

    @Override
    public void getListFile(String s, Context context, WXSDKInstance instance) {
    }

    /**
     * Clears running, so the visitors and the row loop stop at their next check, and shutdownNow
     * interrupts the worker and drops tasks still queued. An interrupt during a 200 ms pause
     * surfaces as a RuntimeException that the walk or scan catches and logs; the running task then
     * carries on past it and calls finished() if its code does so.
     */
    @Override
    public void shutdown() {
        if (executorService == null) {
            return;
        }

        running = false;
        executorService.shutdownNow();
    }

    /**
     * Does nothing until getListFile has run once; then fires the global event event_state with
     * state finish on that instance.
     */
    @Override
    public void finished() {
        if (wxsdkInstance == null) {
            return;
        }
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("state", "finish");
        wxsdkInstance.fireGlobalEventCallback("event_state", eventData);
    }


    @Override
    public void getListFile(final List<String> paths, final String uri, final String parentType, final String destPath, final List<UriPermission> uris, final Context context, WXSDKInstance instance) {
        // Resets the shared flag so a scan started after shutdown() is not stopped at once.
        running = true;
        this.wxsdkInstance = instance;
        // shutdown() leaves the executor unusable, so a new one is created before queuing.
        if (executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }
        // For example on API 33 with an empty uris list and a non-null uri, grantScan is false but
        // uriScan is true, so the else branch below scans that single uri.
        final boolean grantScan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && uris != null && !uris.isEmpty();
        // True when a URI scan is queued after the path walk below; it then reports completion.
        final boolean uriScan = !Constants.FIND_SYS_ALBUM_VIDEO.equals(parentType) && !Constants.FIND_SYS_RECORDER_AUDIO.equals(parentType)
                && (grantScan || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uri != null);
        try {
            // The Thread objects are never started; the executor calls their run(), which runs the
            // wrapped Runnable on its own worker. Each path is walked fully before the next, and
            // with paths null or empty this task reports nothing.
            executorService.execute(new Thread(new Runnable() {
                @Override
                public void run() {
                    if (paths != null && !paths.isEmpty()) {
                        for (String path : paths) {
                            getFileList(path, parentType);
                        }
                        if (!uriScan) {
                            finished();
                            LogUtils.e("扫描完成======================================》" + 1);
                        }
                    }
                }
            }));

            // Only the path walk runs when no URI scan is due; for the two system kinds that holds
            // even when uri or uris are given.
            if (!uriScan) {
                return;
            }

            if (grantScan) {
                executorService.execute(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (UriPermission uriPermission : uris) {
                            // Each grant's URI goes through UriUtils.getUriUsingTree, and every
                            // tree is copied into the same destPath.
                            Uri treeUri = UriUtils.getUriUsingTree(uriPermission.getUri(), context);
                            getUriFileList(treeUri.toString(), destPath, parentType, context);
                        }
                        // finished() fires once, after every granted URI has been scanned.
                        finished();
                        LogUtils.e("扫描完成======================================》" + 2);
                    }
                }));
            } else {
                executorService.execute(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getUriFileList(uri, destPath, parentType, context);
                        finished();
                        LogUtils.e("扫描完成======================================》" + 3);
                    }
                }));

            }
        } catch (Exception e) {
            // Exceptions thrown inside the tasks happen on the worker thread and never reach this
            // catch.
            e.printStackTrace();
        }
    }

    /**
     * Walks one root path depth-first and reports matching files; does nothing below API 26, where
     * java.nio.file is not available.
     */
    private void getFileList(String path, String filter) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Files.walkFileTree(Paths.get(path), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        // Checked per file and per folder, so a stop takes effect within one
                        // entry.
                        if (!running) {
                            return FileVisitResult.TERMINATE;
                        }

                        File mFile = file.toFile();

                        // The type is looked up from the name's extension alone; the file's
                        // contents are never read for it.
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExtension(mFile.getAbsolutePath()));
                        // Hidden and empty files are skipped even when their type matches.
                        if (!mFile.isHidden() && mFile.length() > 0 && isCurrentFileType(filter, mimeType)) {
                            FileBean bean = new FileBean();
                            bean.setFileName(mFile.getName());
                            bean.setModifiedTime(mFile.lastModified());
                            bean.setFilePath(mFile.getAbsolutePath());
                            // Origin is the root path this walk started from, not the file's own
                            // folder.
                            bean.setOriginPath(path);
                            bean.setMimeType(mimeType);
                            bean.setFileLength(mFile.length());
                            bean.setFileType(filter);

                            if (Constants.MIMETYPES_AUDIO.contains(mimeType) || Constants.MIMETYPES_VIDEO.contains(mimeType)) {
                                // Duration from getDuration, in milliseconds or 0 when unreadable,
                                // stored as text.
                                bean.setDuration(String.valueOf(getDuration(bean.getFilePath())));

                            }

                            try {
                                // Each reported file pauses the walk for 200 ms; an interrupt from
                                // shutdownNow lands here and ends the walk through the
                                // RuntimeException.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }

                            updateFileData(bean);
                        }


                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        if (!running) {
                            return FileVisitResult.TERMINATE;
                        }

                        // For example, with EXPORT_PATH /s/out/, the folder /s/out becomes /s/out/
                        // and is skipped with all it holds, while /s/outbox/ does not match and is
                        // walked.
                        File mFile = dir.toFile();
                        // EXPORT_PATH ends with a separator, so the folder's own path needs one too.
                        if ((mFile.getAbsolutePath() + File.separator).startsWith(Constants.EXPORT_PATH)) {
                            // Only the export folder is skipped; files beside it are still reported.
                            return FileVisitResult.SKIP_SUBTREE;
                        }

                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                        // An unreadable entry is logged and skipped instead of ending the whole
                        // walk.
                        LogUtils.e("错误：" + exc);
                        return FileVisitResult.CONTINUE;
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Always the hidden .temp folder under the app's external documents path; fileType does not
     * change it.
     */
    protected String getTempPath(String fileType) {
        return PathUtils.getExternalDocumentsPath() + File.separator + ".temp";
    }

    /**
     * Plain prefix test on the path string; for FIND_OTHER_VIDEO the DCIM path is excluded as well
     * as the chat app folders.
     */
    protected boolean hasExcludePath(String path, String parentType) {
        // 忽略微信和qq目录
        if (Constants.FIND_OTHER_VIDEO.equals(parentType)) {
            return path.startsWith(Constants.WECHAT_PKG_PATH)
                    || path.startsWith(Constants.WECHAT_IMG_AND_VIDEO_PATH)
                    || path.startsWith(Constants.WECHAT_DOC_AND_AUDIO_PATH)
                    || path.startsWith(Constants.QQ_PKG_PATH)
                    || path.startsWith(Constants.QQ_IMAGE_FILE_PATH)
                    || path.startsWith(Constants.STORAGE_DCIM_PATH);
        }

        return path.startsWith(Constants.WECHAT_PKG_PATH)
                || path.startsWith(Constants.WECHAT_IMG_AND_VIDEO_PATH)
                || path.startsWith(Constants.WECHAT_DOC_AND_AUDIO_PATH)
                || path.startsWith(Constants.QQ_PKG_PATH)
                || path.startsWith(Constants.QQ_IMAGE_FILE_PATH);
    }

    /**
     * Below API 30 and on API 33 and above, only the WeChat and QQ kinds get a URI, built from
     * their package path; any other type gives null.
     */
    protected Uri getSafTreeUri(String type, boolean jump) {
        // On API 30 to 32 the type is ignored and the fixed Android/data tree is always
        // returned, as a tree URI or as a document URI depending on jump.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (jump) {
                return Uri.parse(UriUtils.URI_STORAGE_TREE_ANDROID_DATA);
            }
            return Uri.parse(UriUtils.URI_STORAGE_DOCUMENT_ANDROID_DATA);
        }

        switch (type) {
            case Constants.FILE_WECHAT:
                return UriUtils.pathToUri(Constants.WECHAT_PKG_PATH, jump);
            case Constants.FILE_QQ_MOBILE:
                return UriUtils.pathToUri(Constants.QQ_PKG_PATH, jump);
        }
        return null;
    }

    // android 11+
    public void getUriFileList(String uri, String destPath, String parentType, Context context) {
        // Lists the children of the document this URI names, one folder level per call, with
        // subfolders handled by recursion.
        Uri treeUri = Uri.parse(uri);
        //必须在root节点的情况下，不然判断不了子文件目录
        Uri documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri));
        // The cursor is closed by try-with-resources, also on the early return when running is
        // cleared.
        try (Cursor cursor = context.getContentResolver().query(documentUri, Constants.sProjections, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                String docId;
                String name;
                String mimeType;
                long modifiedTime;
                long fileSize;


                int docIdIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                int mimeTypeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                int modifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                int sizeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);


                // destPath and its .nomedia marker are prepared only when the listing has rows;
                // the marker keeps the media scanner from indexing the copies.
                File destFolder = new File(destPath);
                if (!destFolder.isDirectory()) {
                    destFolder.mkdirs();
                }

                File noMedia = new File(destFolder.getAbsolutePath() + File.separator + ".nomedia");
                if (!noMedia.exists()) {
                    noMedia.createNewFile();
                }
                while (cursor.moveToNext()) {
                    // A stop ends this level only; each parent call returns at its own next row
                    // check.
                    if (!running) {
                        return;
                    }
                    docId = cursor.getString(docIdIndex);
                    // Each child is addressed through the same tree URI as its parent, so
                    // recursion stays inside that tree.
                    Uri destUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);

                    name = cursor.getString(nameIndex);
                    mimeType = cursor.getString(mimeTypeIndex);
                    modifiedTime = cursor.getLong(modifiedIndex);
                    fileSize = cursor.getLong(sizeIndex);

                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                        LogUtils.e("目录：" + destUri.toString());
                        // Subfolders are scanned depth-first; each copy keeps its document's path
                        // below destPath, so same-named files in different folders stay apart.
                        getUriFileList(destUri.toString(), destPath, parentType, context);
                    } else {
                        // The copy's path is destPath plus the document id after its first colon;
                        // for example id primary:Music/a.mp3 gives destPath/Music/a.mp3, and an id
                        // with no colon is used whole, since indexOf gives -1 and the substring
                        // starts at 0.
                        File destFile = new File(destFolder.getAbsolutePath() + File.separator + docId.substring(docId.indexOf(':') + 1));
                        // Hidden, empty and non-matching documents are neither copied nor
                        // reported.
                        if (!name.startsWith(".") && fileSize > 0 && isCurrentFileType(parentType, mimeType)) {
                            // An existing copy of the source's size is reported as it is; any
                            // other is copied again.
                            if (destFile.exists() && destFile.length() == fileSize) {
                                // 文件已经存在

                                FileBean bean = new FileBean();
                                bean.setFileName(name);
                                bean.setFileLength(fileSize);
                                bean.setFilePath(destFile.getAbsolutePath());
                                bean.setModifiedTime(modifiedTime);
                                bean.setDocumentUri(destUri.toString());
                                bean.setOriginPath(UriUtils.treeDocumentUriToPath(treeUri));
                                bean.setMimeType(mimeType);
                                bean.setFileType(parentType);

                                if (Constants.MIMETYPES_AUDIO.contains(mimeType) || Constants.MIMETYPES_VIDEO.contains(mimeType)) {
                                    bean.setDuration(String.valueOf(getDuration(bean.getFilePath())));
                                }

                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }

                                updateFileData(bean);
                            } else {

                                if (!destFile.exists()) {
                                    // The empty file is created before copying; if the copy fails
                                    // it is removed again.
                                    destFile.getParentFile().mkdirs();
                                    destFile.createNewFile();
                                }

                                FileBean bean = new FileBean();
                                bean.setFileName(name);
                                bean.setFileLength(fileSize);
                                bean.setFilePath(destFile.getAbsolutePath());
                                bean.setModifiedTime(modifiedTime);
                                bean.setDocumentUri(destUri.toString());
                                bean.setOriginPath(UriUtils.treeDocumentUriToPath(treeUri));
                                bean.setMimeType(mimeType);
                                bean.setFileType(parentType);

                                try {
                                    // This pause comes before the copy, so each new copy starts
                                    // 200 ms after its row is read.
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }


                                // 复制文件副本到目标目录
                                boolean copySuccess = copy(destUri, destFile, context);
                                if (copySuccess) {
                                    // A new copy is reported only after it is fully written, and
                                    // its duration is read from the written copy.
                                    if (Constants.MIMETYPES_AUDIO.contains(mimeType) || Constants.MIMETYPES_VIDEO.contains(mimeType)) {
                                        bean.setDuration(String.valueOf(getDuration(bean.getFilePath())));
                                    }
                                    updateFileData(bean);
                                } else {
                                    // With the file gone, the next scan finds no copy and tries
                                    // again from scratch.
                                    destFile.delete();
                                }
                            }

                        }
                    }
                }
            }


        } catch (Exception e) {
            // A query, folder or file creation failure ends only the listing of this folder; a
            // recursing caller's loop carries on with its next row.
            e.printStackTrace();
            LogUtils.e("失败：" + e);
        }
    }

    /**
     * 将源文件复制到目标文件
     *
     * @param srcFile  源文件URI
     * @param destFile 目标文件路径
     * @return 是否复制成功
     */
    private boolean copy(Uri srcFile, File destFile, Context context) {
        // FileOutputStream truncates destFile, so an existing copy whose length differed from the
        // source is rewritten from the start.
        try (InputStream is = context.getContentResolver().openInputStream(srcFile);
             FileOutputStream os = new FileOutputStream(destFile)) {
            // Bytes move up to 1024 at a time until read returns -1; both streams are closed by
            // try-with-resources.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Any exception, including one while opening the source, gives false; the caller then
        // deletes destFile.
        return false;
    }

    /**
     * Returns the media length in milliseconds, or 0 for a null path or when the length cannot be
     * read.
     */
    private long getDuration(String path) {
        if (path == null) {
            return 0;
        }

        long duration = 0;
        // Both the retriever and the player give milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaMetadataRetriever is AutoCloseable only from API 29, so try-with-resources is
            // used there and older releases fall back to MediaPlayer.
            try (MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever()) {
                //使用setDataSource()方法设置音频文件的路径
                metadataRetriever.setDataSource(path);
                //使用extractMetadata()方法获取音频文件的时长，返回毫秒为单位的字符串
                duration = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                // A missing duration entry makes extractMetadata return null, parseLong then
                // throws, and duration stays 0.
                e.printStackTrace();
            }
        } else {
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                // 设置视频路径
                mediaPlayer.setDataSource(path);
                // 同步加载视频
                mediaPlayer.prepare();
                // 获取视频时长
                duration = mediaPlayer.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The player is released in every case, including when setDataSource or prepare
                // fails.
                mediaPlayer.release();
            }
        }
        return duration;
    }

    /**
     * Maps each kind to one MIME set: the two picture kinds to images, the four video kinds to
     * video, the two audio kinds to audio and the two file kinds to documents. Any other kind
     * gives false, so nothing is reported for it.
     */
    private boolean isCurrentFileType(String parentType, String mimeType) {
        if (Constants.FIND_PICTURE.equals(parentType) || Constants.FIND_ALL_PICTURE.equals(parentType)) {
            return Constants.MIMETYPES_IMAGE.contains(mimeType);
        } else if (Constants.FIND_VIDEO.equals(parentType) || Constants.FIND_ALL_VIDEO.equals(parentType)
                || Constants.FIND_OTHER_VIDEO.equals(parentType) || Constants.FIND_SYS_ALBUM_VIDEO.equals(parentType)) {
            return Constants.MIMETYPES_VIDEO.contains(mimeType);
        } else if (Constants.FIND_AUDIO.equals(parentType) || Constants.FIND_SYS_RECORDER_AUDIO.equals(parentType)) {
            return Constants.MIMETYPES_AUDIO.contains(mimeType);
        } else if (Constants.FIND_FILE.equals(parentType) || Constants.FIND_ALL_FILE.equals(parentType)) {
            return Constants.MIMETYPES_DOCUMENT.contains(mimeType);
        }

        return false;
    }

}
