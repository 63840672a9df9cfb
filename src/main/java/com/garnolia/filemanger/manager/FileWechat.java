/*
 * Lists one file kind in a WeChat folder that is chosen by kind, and reports every result. Picture
 * and video map to one folder, file and audio to another. The API-level branches pass either the
 * matching package grant, the package folder as a tree URI, or plain paths that include the
 * package folder.
 */
package com.garnolia.filemanger.manager;

import android.content.Context;
import android.content.UriPermission;
import android.os.Build;

import com.garnolia.filemanger.Constants;
import com.garnolia.filemanger.base.BaseFileManager;
import com.garnolia.filemanger.entity.FileBean;
import com.garnolia.filemanger.utils.UriUtils;
import com.taobao.weex.WXSDKInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileWechat extends BaseFileManager {

  @Override
  public void getListFile(
    String fileType,
    Context context,
    WXSDKInstance wxsdkInstance
  ) {

    if (fileType == null) return;

    // Stays null for any kind other than the four handled below, and that null is then passed on
    // as a search root.
    String searchDir = null;

    // For example, FIND_VIDEO gives WECHAT_IMG_AND_VIDEO_PATH and FIND_AUDIO gives
    // WECHAT_DOC_AND_AUDIO_PATH.
    if (fileType.equals(Constants.FIND_PICTURE) ||
      fileType.equals(Constants.FIND_VIDEO)) {
      searchDir = Constants.WECHAT_IMG_AND_VIDEO_PATH;

    }else if(fileType.equals(Constants.FIND_FILE) || fileType.equals(Constants.FIND_AUDIO)){
      searchDir = Constants.WECHAT_DOC_AND_AUDIO_PATH;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

      String packageUri = UriUtils.pathToUri(Constants.WECHAT_PKG_PATH, true).toString();

      List<UriPermission> grantedUriList = UriUtils.getUriPermissions(context);
      // If no grant's URI string equals the package URI, this stays null, and the base listing
      // receives a list that holds only null.
      UriPermission uriPermission = null;
      for (UriPermission permission: grantedUriList) {
        if (permission.getUri().toString().equals(packageUri)) {
          uriPermission = permission;
          break;
        }
      }

      super.getListFile(
        Collections.singletonList(searchDir),
        null,
        fileType,
        getTempPath(fileType),
        Collections.singletonList(uriPermission),
        context,
        wxsdkInstance);


    }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){

      // On API 30 to 32, the package folder goes in as a tree document URI string in place of
      // grants.
      super.getListFile(
        Collections.singletonList(searchDir),
        UriUtils.pathToTreeDocumentUri(Constants.WECHAT_PKG_PATH).toString(),
        fileType,
        getTempPath(fileType),
        null,
        context,
        wxsdkInstance);

    }else {

      // Below API 30, the package folder is listed as a second plain root next to searchDir.
      super.getListFile(
        Arrays.asList(searchDir, Constants.WECHAT_PKG_PATH),
        null,
        fileType,
        null,
        null,
        context,
        wxsdkInstance);

    }

  }



  @Override
  public void updateFileData(FileBean fileBean) {
    // No filtering is applied, so every bean is passed to the observer.
    observer.changerNotify(fileBean);
  }

}
