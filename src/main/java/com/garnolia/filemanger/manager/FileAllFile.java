/*
 * Lists one file kind under the shared storage root and reports every result with no filtering.
 * getListFile picks the arguments for the base listing by API level, and updateFileData hands each
 * bean to the observer that was registered.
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

import java.util.Collections;
import java.util.List;

public class FileAllFile extends BaseFileManager {

  @Override
  public void getListFile(String fileType,Context context,WXSDKInstance wxsdkInstance) {
    // With a null kind there is nothing to list, so no listing starts.
    if (fileType == null) return;


    // On API 33 and up, the app's URI permission grants are passed along with the temp path for
    // the kind.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {


      List<UriPermission> grantedUriList = UriUtils.getUriPermissions(context);
      super.getListFile(
        Collections.singletonList(Constants.STORAGE_ROOT_PATH),
        null,
        fileType,
        getTempPath(fileType),
        grantedUriList,
        context,
        wxsdkInstance);


    }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){

      // On API 30 to 32, the Android data folder goes in as a tree document URI string in place of
      // grants.
      super.getListFile(
        Collections.singletonList(Constants.STORAGE_ROOT_PATH),
        UriUtils.pathToTreeDocumentUri(Constants.STORAGE_ANDROID_DATA_PATH).toString(),
        fileType,
        getTempPath(fileType),
        null,
        context,
        wxsdkInstance);


    }else {

      // Below API 30, only the plain root path and the kind are passed.
      super.getListFile(Collections.singletonList(Constants.STORAGE_ROOT_PATH), null,
        fileType,null,null, context, wxsdkInstance);
    }

  }



  @Override
  public void updateFileData(FileBean fileBean) {
    observer.changerNotify(fileBean);
  }

}
