/*
 * Checks and requests storage access on Android in two ways: all-files access through the system
 * settings page, or a Storage Access Framework grant on a chosen directory tree.
 * isGrantedUriPermission compares a URI string against the app's persisted grants, which it gets
 * from UriUtils. goApplyUriPermissionPage opens the folder picker under PERMISSION_REQUEST_CODE,
 * so the caller's onActivityResult must handle that code and persist the returned grant, for
 * example with UriUtils.saveTreeUri.
 */
package com.garnolia.filemanger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import java.util.List;

import kotlin.jvm.JvmStatic;

public class PermissionUtils {

    /**
     * SAF 授权页的请求码
     */
    public static final int PERMISSION_REQUEST_CODE = 54111;

    /**
     * The context must be an Activity because it is cast to one; the result comes back under
     * request code 2000, not PERMISSION_REQUEST_CODE.
     */
    public static void goToManageAppAllFilesSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        ((Activity) context).startActivityForResult(intent, 2000);
    }

    public static  boolean isManagerFilePermission(){
        // All-files access exists only from Android 11 (R), so older versions always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }else {
            return  false;
        }
    }

    /**
     * 判断某个URI是否授权
     *
     * @param uri     权限的URL
     * @param context 上下文
     * @return true：已经授权；false：未授权
     */
    public static Boolean isGrantedUriPermission(String uri, Context context) {
        // A null URI counts as already granted, so callers with no target skip the request.
        if (uri == null) {
            return true;
        }
        List<UriPermission> uriPermissions = UriUtils.getUriPermissions(context);
        for (UriPermission uriPermission : uriPermissions) {
            // The match is on the exact URI string, so a grant on a parent tree does not match a
            // child URI string; either read or write access is enough.
            if (uri.equals(uriPermission.getUri().toString())
                    && (uriPermission.isReadPermission() || uriPermission.isWritePermission()))
                return true;
        }
        return false;
    }

    @JvmStatic
    public static void goApplyUriPermissionPage(Uri uri, Activity activity, Fragment fragment) {
        Intent intent = new Intent();
        // 打开目录选择界面，让用户授权要访问的目录
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // 添加读写权限以及持久性授权（如果不添加持久性授权，应用程序终止时未进行持久授权的URI权限将被撤消）
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        // 显示高级选项（内部存储），并定位到初始目录
        intent.putExtra("android.provider.extra.SHOW_ADVANCED",true);
        intent.putExtra("android.content.extra.SHOW_ADVANCED",true);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);

        // The activity takes precedence and the fragment is used only when the activity is null,
        // so at least one must be non-null; the result is delivered to whichever one started the
        // picker.
        if(activity!=null){
            activity.startActivityForResult(intent, PERMISSION_REQUEST_CODE);  //开始申请请求码
        }else{
            fragment.startActivityForResult(intent, PERMISSION_REQUEST_CODE);  //开始申请请求码
        }
    }

}
