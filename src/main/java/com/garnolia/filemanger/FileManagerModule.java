/*
 * Exposes file scanning, sharing, deleting and moving to a uni-app page as methods that JavaScript
 * can call. A scan first walks a chain of permission checks that differs by Android version. Each
 * failed check shows a prompt and returns without scanning. Only when all checks pass does it
 * report state_initialization_success and hand the source-specific scanner to FileManagerBuilder,
 * with this module registered as observer. Found files then arrive in changerNotify and go to
 * JavaScript as global event_file events.
 */
package com.garnolia.filemanger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.garnolia.filemanger.base.BaseFileManager;
import com.garnolia.filemanger.builder.FileManagerBuilder;
import com.garnolia.filemanger.entity.FileBean;
import com.garnolia.filemanger.impl.ObserverImpl;
import com.garnolia.filemanger.manager.FileAllFile;
import com.garnolia.filemanger.manager.FileOther;
import com.garnolia.filemanger.manager.FileQQ;
import com.garnolia.filemanger.manager.FileSystem;
import com.garnolia.filemanger.manager.FileWechat;
import com.garnolia.filemanger.ui.PackagesActivity;
import com.garnolia.filemanger.utils.PermissionUtils;
import com.garnolia.filemanger.utils.UriUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * 文件管理模块：按类型扫描文件，并提供分享、删除、导出文件等功能。
 * 分享文件依赖 ${applicationId}.fileprovider 的 FileProvider 配置。
 */
public class FileManagerModule extends BaseFileManager implements ObserverImpl {

    /**
     * Holds the context from the most recent listFileByType or shareFile call; onActivityResult
     * reads it, so it is null until one of those has run.
     */
    private Context context;

    /**
     * 通过类型 fileType 返回数据
     *
     * @param type 系统默认Constants.FILE_XXXX 已封装
     * @param fileType 文件种类 Constants.FIND_XXXX
     */
    @UniJSMethod(uiThread = false)
    @AfterPermissionGranted(Constants.BUS_CODE_1000)
    public void listFileByType(String type, String fileType, JSCallback jsCallback) {
        // JSCallback 不存在反馈
        if (jsCallback == null) return;
        context = mWXSDKInstance.getContext();
        // 1. 危险权限申请
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // Up to Android 10 the legacy storage permissions are enough. If they are missing, the
            // request is made and the method returns without invoking the callback, so the page
            // gets no state and must call again after the grant.
            if (!EasyPermissions.hasPermissions(context, Constants.sPermissions)) {
                EasyPermissions.requestPermissions(new PermissionRequest.Builder((Activity) context,
                        Constants.BUS_CODE_1000,
                        Constants.sPermissions)
                        .setRationale("扫描文件功能需要存储权限，否则会影响扫描结果")
                        .setPositiveButtonText("授权")
                        .setNegativeButtonText("取消")
                        .build());
                return;
            }
        }

        // 2. 文件系统权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11, all-files access is checked first; the confirm button only opens
            // the settings page, and the scan does not resume by itself.
            if (!PermissionUtils.isManagerFilePermission()) {
                new XPopup.Builder(context).isDestroyOnDismiss(true).asConfirm("提示", "扫描文件功能需要文件管理权限", "取消", "授权", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        PermissionUtils.goToManageAppAllFilesSetting(context);
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {
                    }
                }, false).show();
                return;
            }
            // 3. android/data目录申请 分两种类型： 普通授权和批量授权
            Uri uri = getSafTreeUri(type, true);
            // android 13 特殊处理
            boolean android13 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
            // On Android 13 and later the all_file source needs per-package grants made in
            // PackagesActivity. The check reads the static flag, which changes only when
            // checkUriPermissions runs, so a stale false keeps showing this prompt.
            if (Objects.equals(type, Constants.FILE_ALL_FILE) && android13 && !Constants.haveAccessTo) {
                new XPopup.Builder(context).isDestroyOnDismiss(true).asConfirm("权限申请", "由于Android 13 及以上系统限制,需要您授权Android/data目录下包名访问权限,否则会影响扫描结果。", "取消", "批量授权", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(context, PackagesActivity.class);
                        context.startActivity(intent);
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {
                    }
                }, false).show();
                return;
            }

            // Checks the tree URI that getSafTreeUri returns with true; a null URI is passed on as
            // a null string. The page opened on confirm uses the URI from the same helper called
            // with false.
            if (!PermissionUtils.isGrantedUriPermission(uri != null ? uri.toString() : null, context)) {
                // 3. SAF URI 文件管理
                new XPopup.Builder(context).isDestroyOnDismiss(true).asConfirm("权限申请", "由于Android 11 及以上系统限制,需要您授权Android/data目录访问权限,否则会影响扫描结果。\n授权界面无需额外操作，点击【使用此文件夹】即可。", "取消", "授权", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        PermissionUtils.goApplyUriPermissionPage(getSafTreeUri(type, false), (Activity) context, null);
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {

                    }
                }, false).show();
                return;
            }
        }
        // 通过判断初始化完成
        jsCallback.invoke("state_initialization_success");

        // 预备类型
        switch (type) {
            // Each branch builds the same chain with a different scanner, and create(this)
            // registers this module so that results come back through changerNotify. A null type
            // throws NullPointerException at this switch.
            case Constants.FILE_SYSTEM:
                // 按路径搜索文件
                new FileManagerBuilder().createFileFactory(new FileSystem()).getFileList(fileType, context, mWXSDKInstance).create(this);
                break;
            case Constants.FILE_WECHAT:
                // 获取微信聊天接收到的文件
                new FileManagerBuilder().createFileFactory(new FileWechat()).getFileList(fileType, context, mWXSDKInstance).create(this);
                break;
            case Constants.FILE_QQ_MOBILE:
                // 获取Android 版本QQ接收到的文件
                new FileManagerBuilder().createFileFactory(new FileQQ()).getFileList(fileType, context, mWXSDKInstance).create(this);
                break;
            case Constants.FILE_ALL_FILE:
                new FileManagerBuilder().createFileFactory(new FileAllFile()).getFileList(fileType, context, mWXSDKInstance).create(this);
                break;
            // Covers FILE_OTHER and any unrecognised source key.
            default:
                // 获取文件
                new FileManagerBuilder().createFileFactory(new FileOther()).getFileList(fileType, context, mWXSDKInstance).create(this);
        }
    }

    /**
     * 配置权限
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 低于33版本，需要手动配置权限
        if (requestCode == PermissionUtils.PERMISSION_REQUEST_CODE && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && data != null && data.getData() != null) {
            // Only the folder-picker result below Android 13 is saved, using the context stored by
            // the last listFileByType or shareFile call.
            LogUtils.e("nice", "保存地址" + data.getData().toString());
            UriUtils.saveTreeUri(data, context);
        }
        // Always forwarded, so the base class still handles its own results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 关闭方法
     */
    @Override
    @UniJSMethod(uiThread = false)
    public void shutdown() {
        super.shutdown();
    }

    /**
     * 加载数据通知方法
     * @param fileBean fileBean
     */
    @Override
    @UniJSMethod()
    public void changerNotify(FileBean fileBean) {
        // Flattens one FileBean into a map for JavaScript; isFile is always true, and lastModified
        // carries the bean's modified time.
        Map<String, Object> params = new HashMap<>();
        params.put("fileName", fileBean.getFileName());
        params.put("mimeType", fileBean.getMimeType());
        params.put("lastModified", fileBean.getModifiedTime());
        params.put("isFile", true);
        params.put("filePath", fileBean.getFilePath());
        params.put("fileSize", fileBean.getFileLength());
        params.put("fileOrigin", fileBean.getOriginPath());
        params.put("fileDuration", fileBean.getDuration());
        params.put("documentUri", fileBean.getDocumentUri());
        // Fires a global event rather than using a callback, so the page must register an
        // event_file listener to receive each file.
        mWXSDKInstance.fireGlobalEventCallback("event_file", params);
    }

    /**
     * 分享文件，此命令未实现文件管理权限的判断，因此需要您自行判断。
     * @param filePath 文件路径
     */
    @UniJSMethod()
    public void shareFile(String filePath){
        context = mWXSDKInstance.getContext();
        if(filePath == null) return;
        // The MIME type comes from the path's extension; an unknown extension gives null, and the
        // share intent then has no type.
        String extension = FileUtils.getFileExtension(filePath);
        String mimeType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // 生成分享 Uri
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 a FileProvider content URI is used; its authority is the package name
            // plus .fileprovider and must match the provider declared in the manifest, or
            // getUriForFile throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(filePath));
            context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(filePath));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // NEW_TASK lets startActivity work when the stored context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the chosen app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mimeType);
        context.startActivity(Intent.createChooser(intent, "分享"));
    }

    /**
     * 删除文件或目录
     * @param uri uri
     * @param jsCallback jsCallback
     */
    @UniJSMethod(uiThread = false)
    public void deleteFile(String uri, JSCallback jsCallback){
        if(uri == null || jsCallback == null) return;
        // The string is handed to FileUtils.delete as a file path, which removes a file or a whole
        // directory; its boolean result goes back to the page.
        jsCallback.invoke(FileUtils.delete(uri));
    }

    /**
     * 移动文件或目录
     * @param srcPath srcPath
     * @param desPath desPath
     * @param jsCallback jsCallback
     */
    @UniJSMethod(uiThread = false)
    public void exportFile(String srcPath, String desPath, JSCallback jsCallback){
        if(srcPath == null || desPath == null || jsCallback == null) return;
        // FileUtils.move relocates the source, so the original no longer exists after a successful
        // export; the boolean result is returned to the page.
        jsCallback.invoke(FileUtils.move(srcPath, desPath));
    }

    /**
     * 检查数据tree 是否空
     */
    @UniJSMethod()
    public void checkUriPermissions(){
        // Sets the shared flag to true when the returned grant list is non-empty; nothing is
        // returned to JavaScript, and the result only takes effect in listFileByType.
        Constants.haveAccessTo = !UriUtils.getUriPermissions(mWXSDKInstance.getContext()).isEmpty();
    }

}
