/*
 * Converts between file paths under the primary external storage root and URIs of the external
 * storage documents provider, and handles persisted URI grants. Paths become document IDs of the
 * form "primary:" plus the path relative to the root. The tree URI strings encode '/' as %2F, and
 * the reverse methods strip the prefix and turn %2F back into '/'. saveTreeUri keeps the grant
 * returned by the folder picker, and getUriPermissions lists such grants for PermissionUtils.
 */
package com.garnolia.filemanger.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.garnolia.filemanger.Constants;

import java.util.List;

public class UriUtils {
    /**
     * URI的组成规则，是由类似的四段结构组成
     * <sheme>://<authority><abs_path>
     *
     * 其中各组件的含义如下所示：
     * scheme部分，译为为“方案名称”，是URI的起始标识，指定了要访问资源的网络协议。——content://代表要访问ContentProvider
     * authority部分，译为“授权机构”，指定了提供该协议的服务器名称。
     * abs_path部分，始自“/”，代表本协议指定的资源在服务器端的位置。
     */
    public static final String URI_STORAGE_DOCUMENT_ANDROID_DATA="content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata";
    public static final String URI_STORAGE_TREE_ANDROID_DATA = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
    public static final String URI_STORAGE_JUMP_QQ_PKG_PATH = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2Fcom.tencent.mobileqq";
    public static final String URI_STORAGE_JUMP_WECHAT_PKG_PATH = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2Fcom.tencent.mm";

    public static final String URI_PERMISSION_REQUEST_PREFIX = "com.android.externalstorage.documents";
    public static final String URI_PERMISSION_REQUEST_SUFFIX_SPECIAL_SYMBOL = "primary:";
    public static final String URI_SEPARATOR = "%2F";

    /**
     * 工具类
     * path 转换为 uri
     *
     * @param path 文件夹路径
     * @param jump  是否为该路径Uri创建tree
     * @return uri
     */
    public static Uri pathToUri(String path, boolean jump) {
        Uri uri;
        String root;
        String targetPath;

        root = Constants.STORAGE_ROOT_PATH;

        // replaceFirst treats root plus "/" as a regex; for root R and path R/Android/data the ID
        // is "primary:Android/data", and a path outside R is kept whole.
        targetPath = URI_PERMISSION_REQUEST_SUFFIX_SPECIAL_SYMBOL + path.replaceFirst(root + "/", "");

        // When jump is true the result is a tree URI (tree/<id>); otherwise it is a plain document
        // URI (document/<id>); both builders encode the ':' and '/' themselves.
        if (jump) {
            uri = DocumentsContract.buildTreeDocumentUri(URI_PERMISSION_REQUEST_PREFIX, targetPath);
        } else {
            uri = DocumentsContract.buildDocumentUri(URI_PERMISSION_REQUEST_PREFIX, targetPath);
        }
        return uri;
    }

    /**
     * jump tree dir,localData/Android/Data/xxx 转换为Uri
     *
     * @param path 目标文件夹路径  必须是要访问的具体路径
     * @return tree Uri
     */
    public static Uri pathToTreeUri(String path) {
        String rootPath = Environment.getExternalStorageDirectory().getPath();
        // A trailing slash is dropped so the root comparison works and the encoded ID does not end
        // in %2F.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String uri = "";
        if (!path.equals(rootPath)) {
            // The storage root is removed, e.g. "<root>/Android/data/x" becomes
            // "primary%3AAndroid%2Fdata%2Fx".
            path = path.replace(rootPath + "/", "");
            uri = "content://" + URI_PERMISSION_REQUEST_PREFIX + "/tree/primary%3A" + path.replace("/", URI_SEPARATOR);
        }else{
            // The root itself maps to the tree ID "primary:" with nothing after it, which covers
            // the whole volume.
            uri = "content://" + URI_PERMISSION_REQUEST_PREFIX + "/tree/primary%3A";
        }
        return Uri.parse(uri);
    }


    /**
     * 路径转成一个document的tree标识
     *  直接进入到具体路径中
     *
     * @param path 路径
     * @return document tree uri
     */
    public static Uri pathToTreeDocumentUri(String path) {
        String rootPath=Constants.STORAGE_ROOT_PATH;
        path=path.replace(rootPath + "/", "").replace("/", "%2F");
        // For R/Android/data/x the encoded path is "Android%2Fdata%2Fx", so the tree part is
        // primary%3AAndroid%2Fdata and the document part is primary%3AAndroid%2Fdata%2Fx; the path
        // needs at least two segments below the root, or indexing [1] throws.
        String packageDirPath=path.split(URI_SEPARATOR)[0];
        String packageName=path.split(URI_SEPARATOR)[1];
        String uri = "content://" + URI_PERMISSION_REQUEST_PREFIX + "/tree/primary%3A"+packageDirPath+"%2F"+packageName+ "/document/primary%3A"+path;
        return Uri.parse(uri);
    }


    /**
     * tree Uri 转成路径
     */
    public static String treeUriToPath(Uri uri) {
        return Constants.STORAGE_ROOT_PATH + "/"
                 +uri.toString()
                .replace("content://" + URI_PERMISSION_REQUEST_PREFIX + "/tree/primary%3A","")
                .replace(URI_SEPARATOR,"/");
    }

    /**
     * 根据Uri转换为本地对应的路径
     */
    public static String treeDocumentUriToPath(Uri uri) {
        // Everything after the first "document/primary%3A" is taken as the relative path, so the
        // URI must contain that marker.
        String    uriString=uri.toString();
        String   documentStr="document/primary%3A";
        return Constants.STORAGE_ROOT_PATH + "/"
                + uriString.substring(uriString.indexOf(documentStr)+documentStr.length()).replace(URI_SEPARATOR,"/");
    }

    public static List<UriPermission> getUriPermissions(Context context) {
        // Only grants made persistent with takePersistableUriPermission, as saveTreeUri does,
        // appear in this list.
        return context.getContentResolver().getPersistedUriPermissions();
    }

    public static Uri getUriUsingTree(Uri rawUri, Context context) {
        // getTreeDocumentId requires a tree URI; if rawUri also names a document inside the tree,
        // that document's ID replaces the tree ID, so the result points at the document and not at
        // the tree root.
        String treeId = DocumentsContract.getTreeDocumentId(rawUri);
        if (DocumentsContract.isDocumentUri(context, rawUri)) {
            treeId = DocumentsContract.getDocumentId(rawUri);
        }
        return DocumentsContract.buildDocumentUriUsingTree(rawUri, treeId);
    }

    /**
     * 持久化Intent返回的Uri
     *
     * @param intent intent
     */
    public static void saveTreeUri(Intent intent,Context mContext) {
        // A cancelled picker gives a null intent or no data, and then nothing is persisted.
        if (intent == null || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();
        ContentResolver resolver = mContext.getContentResolver();
        // Only the read and write bits the picker actually granted are kept, because
        // takePersistableUriPermission accepts just these two flags for a grant that was made
        // persistable.
        final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        resolver.takePersistableUriPermission(uri, takeFlags);
    }
}
