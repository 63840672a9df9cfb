package com.garnolia.filemanger.manager;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;

import com.garnolia.filemanger.Constants;
import com.garnolia.filemanger.base.BaseFileManager;
import com.garnolia.filemanger.entity.FileBean;
import com.garnolia.filemanger.utils.UriUtils;
import com.taobao.weex.WXSDKInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Picks the WeChat subfolder from the requested kind of file before scanning.
 */
public class FileWechat extends BaseFileManager {

  @Override
  public void getListFile(
    String baseDir,
    Context context,
    WXSDKInstance wxsdkInstance
  ) {

    if (baseDir == null) return;

    // Stays null for any key other than the four FIND_ constants, and that null is then passed as
    // the search root.
    String searchDir = null;

    // Pictures and videos share one folder; files and audio share another.
    boolean ret = baseDir.equals(Constants.FIND_PICTURE) ||
      baseDir.equals(Constants.FIND_VIDEO);

    if (ret) {
      searchDir = Constants.WECHAT_IMG_AND_VIDEO_PATH;

    }else if(baseDir.equals(Constants.FIND_FILE) || baseDir.equals(Constants.FIND_AUDIO)){
      searchDir = Constants.WECHAT_DOC_AND_AUDIO_PATH;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

      // Only the grant whose URI string equals the WeChat package URI is used.
      Uri uri = UriUtils.pathToUri(Constants.WECHAT_PKG_PATH, true);
      String datatUri = uri.toString();

      List<UriPermission> grantedUriList = UriUtils.getUriPermissions(context);
      UriPermission uriPermission = null;
      for (UriPermission newUriPermissions: grantedUriList) {
        if (newUriPermissions.getUri().toString().equals(datatUri)) {
          uriPermission = newUriPermissions;
          break;
        }
      }

      // A missing grant is passed as a single null element, not as an empty list.
      super.getListFile(
        Collections.singletonList(searchDir),
        null,
        baseDir,
        getFilePath(baseDir),
        Collections.singletonList(uriPermission),
        context,
        wxsdkInstance);


    }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){

      // On API 30 to 32 the package tree URI replaces the grant.
      super.getListFile(
        Collections.singletonList(searchDir),
        UriUtils.pathToTreeDocumentUri(Constants.WECHAT_PKG_PATH).toString(),
        baseDir,
        getFilePath(baseDir),
        null,
        context,
        wxsdkInstance);

    }else {

      // Below API 30 the package path is also scanned, alongside searchDir.
      super.getListFile(
        Arrays.asList(searchDir, Constants.WECHAT_PKG_PATH),
        null,
        baseDir,
        null,
        null,
        context,
        wxsdkInstance);

    }

  }



  @Override
  public void updateFileData(FileBean fileBean) {
    observer.changerNotify(fileBean);
  }

}
