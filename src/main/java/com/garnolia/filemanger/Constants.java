/*
 * Holds the shared keys, storage paths, query columns, permission list and MIME type lists used by
 * the file manager module. FileManagerModule switches on the FILE_ source keys to pick a scanner
 * and passes a FIND_ value through as the file kind. It also requests the storage permissions
 * listed here and reads the static haveAccessTo flag before scanning. Every storage path is built
 * once, at class load, by joining strings onto STORAGE_ROOT_PATH, so reassigning the root later
 * does not change them.
 */
package com.garnolia.filemanger;

import android.Manifest;
import android.provider.DocumentsContract;

import java.util.Arrays;
import java.util.List;

public class Constants {

    public static final int BUS_CODE_1000 = 1000;

    /**
     * The FILE_ source keys are compile-time constants because listFileByType uses them as switch
     * case labels, and a non-final field could not appear there.
     */
    public static final String FILE_ALL_FILE = "all_file";

    /**
     * Has no case of its own in listFileByType; it reaches FileOther through the default branch,
     * like any unknown key.
     */
    public static final String FILE_OTHER = "other";

    public static final String FILE_QQ_MOBILE = "qq";

    public static final String FILE_SYSTEM = "system";

    public static final String FILE_WECHAT = "wechat";

    /**
     * The FIND_ kinds are not final and are only passed through unchanged as the fileType argument
     * of getFileList.
     */
    public static String FIND_ALL_FILE = "ALL_FILE";

    public static String FIND_ALL_PICTURE = "ALL_PICTURE";

    public static String FIND_ALL_VIDEO = "ALL_VIDEO";

    public static String FIND_AUDIO = "AUDIO";

    public static String FIND_FILE = "FILE";

    public static String FIND_OTHER_VIDEO = "FIND_OTHER_VIDEO";

    public static String FIND_PICTURE = "PICTURE";

    public static String FIND_SYS_ALBUM_VIDEO = "SYS_ALBUM_VIDEO";

    public static String FIND_SYS_RECORDER_AUDIO = "SYS_RECORDER_AUDIO";

    public static String FIND_VIDEO = "VIDEO";

    /**
     * Mutable global flag that checkUriPermissions sets to whether any persisted URI grants exist.
     * While it is false, listFileByType with the all_file source on Android 13 and later shows the
     * batch grant prompt instead of scanning. It starts false, so checkUriPermissions must run
     * before a scan for the flag to reflect real grants.
     */
    public static boolean haveAccessTo = false;

    // 基本文件夹
    public static String STORAGE_ROOT_PATH = "/storage/emulated/0";

    // android 文件夹，内含data obb等
    public static String STORAGE_ANDROID_PATH = STORAGE_ROOT_PATH + "/Android/";

    // android 文件夹下的data
    public static String STORAGE_ANDROID_DATA_PATH = STORAGE_ROOT_PATH + "/Android/data/";

    // android 文件夹下的obb
    public static String STORAGE_ANDROID_OBB_PATH = STORAGE_ROOT_PATH + "/Android/obb/";

    // DCIM文件夹 ， 内含相机拍摄照片文件夹
    public static String STORAGE_DCIM_PATH = STORAGE_ROOT_PATH + "/DCIM/";

    // QQ 相关路径

    // QQ 下的QQ_Images文件夹
    public static String QQ_IMAGE_FILE_PATH = STORAGE_ROOT_PATH + "/Tencent/QQ_Images/";

    // QQ 数据目录
    public static String QQ_PKG_PATH = STORAGE_ANDROID_DATA_PATH + "com.tencent.mobileqq";

    // 微信 数据目录
    public static String WECHAT_PKG_PATH = STORAGE_ANDROID_DATA_PATH + "com.tencent.mm";

    // 微信存储路径
    public static String WECHAT_IMG_AND_VIDEO_PATH = STORAGE_ROOT_PATH + "/Pictures/WeiXin/";

    // 微信音视频与文件路径
    public static String WECHAT_DOC_AND_AUDIO_PATH = STORAGE_ROOT_PATH + "/Download/WeiXin/";

    // 文件导出路径
    public static String EXPORT_PATH = STORAGE_ROOT_PATH + "/Download/export/";

    // SAF 文档查询列
    public static String[] sProjections = new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE,
    };

    // 危险权限
    public static String[] sPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Arrays.asList gives fixed-size lists, so adding or removing entries at runtime throws
     * UnsupportedOperationException. The six text types here are repeated in MIMETYPES_TEXT, so a
     * text file's type appears in both lists.
     */
    public static final List<String> MIMETYPES_DOCUMENT = Arrays.asList(
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/pdf",
            "application/msword",
            "application/kswps",
            "application/vnd.ms-powerpoint",
            "text/plain",
            "text/javascript",
            "text/css",
            "text/html",
            "text/xml",
            "text/x-vcard");

    public static final List<String> MIMETYPES_TEXT = Arrays.asList(
            "text/plain",
            "text/javascript",
            "text/css",
            "text/html",
            "text/xml",
            "text/x-vcard");

    public static final List<String> MIMETYPES_IMAGE = Arrays.asList(
            "image/jpeg",
            "image/png",
            "image/webp");

    /**
     * Mixes archive, design, web and Android package types in one list.
     */
    public static final List<String> MIMETYPES_FILE_AND_FILE = Arrays.asList(
            "application/x-gzip",
            "application/zip",
            "application/x-7z-compressed",
            "application/rar",
            "application/x-tar",
            "application/kset",
            "application/ksdps",
            "application/x-photoshop",
            "application/x-coreldraw",
            "application/x-shockwave-flash",
            "application/x-javascript",
            "application/xhtml+xml",
            "application/x-httpd-php",
            "application/vnd.android.package-archive");

    public static final List<String> MIMETYPES_VIDEO = Arrays.asList(
            "video/mp4",
            "video/3gpp",
            "video/vnd.mpegurl",
            "video/x-m4v",
            "video/quicktime",
            "video/mpeg");

    public static final List<String> MIMETYPES_AUDIO = Arrays.asList(
            "audio/mpeg",
            "audio/midi",
            "audio/x-wav",
            "audio/ogg",
            "audio/amr",
            "audio/3gpp",
            "audio/flac",
            "audio/mp4a-latm",
            "audio/x-mpegurl");

}
