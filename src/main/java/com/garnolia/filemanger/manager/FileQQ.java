/*
 * Lists one file kind in QQ's image folder and reports every result. On API 33 and up it passes
 * only the grant whose URI matches the QQ package folder. On API 30 to 32 it passes that folder as
 * a tree document URI string. Below API 30 it lists the image folder and the package folder as
 * plain paths.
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

public class FileQQ extends BaseFileManager {

  @Override
  public void getListFile(
    String fileType,
    Context context,
    WXSDKInstance wxsdkInstance
  ) {
    if(fileType == null) return;


    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

      String packageUri = UriUtils.pathToUri(Constants.QQ_PKG_PATH, true).toString();

      List<UriPermission> grantedUriList = UriUtils.getUriPermissions(context);

      // If no grant matches, this stays null, and the base listing gets a one-element list that
      // holds null.
      UriPermission uriPermission = null;
      // The full URI strings are compared for equality, and the loop stops at the first exact
      // match.
      for (UriPermission permission: grantedUriList) {
          if (permission.getUri().toString().equals(packageUri)) {
            uriPermission = permission;
            break;
          }
      }

      super.getListFile(
        Collections.singletonList(Constants.QQ_IMAGE_FILE_PATH),
        null,
        fileType,
        getTempPath(fileType),
        Collections.singletonList(uriPermission),
        context,
        wxsdkInstance);


    }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
        // The package folder is given as a tree document URI, with the image folder as the only
        // path root.
        super.getListFile(
          Collections.singletonList(Constants.QQ_IMAGE_FILE_PATH),
          UriUtils.pathToTreeDocumentUri(Constants.QQ_PKG_PATH).toString(),
          fileType,
          getTempPath(fileType),
          null,
          context,
          wxsdkInstance);
    }else {
      // Without the scoped branches, the package folder becomes a second plain root next to the
      // image folder.
      super.getListFile(
        Arrays.asList(Constants.QQ_IMAGE_FILE_PATH, Constants.QQ_PKG_PATH),
        null,
        fileType,
        null,
        null,
        context, wxsdkInstance);
    }
  }

  @Override
  public void updateFileData(FileBean fileBean) {
    // Every bean reaches the observer; this source does no filtering.
    observer.changerNotify(fileBean);
  }

}
