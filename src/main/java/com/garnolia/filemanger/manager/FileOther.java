/*
 * Lists one file kind under the shared storage root, with the same API-level branches as the
 * all-files source. It differs only in updateFileData, which passes a bean to the observer only
 * when hasExcludePath does not flag it.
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

public class FileOther extends BaseFileManager {

  @Override
  public void getListFile(String fileType,
                             Context context,
                             WXSDKInstance wxsdkInstance
  ) {

    // With a null kind there is nothing to list, so no listing starts.
    if (fileType == null) return;


    // On API 33 and up, all URI permission grants and the temp path for the kind go to the base
    // listing.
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

      // On API 30 to 32, the Android data folder is passed as a tree document URI string and no
      // grants are passed.
      super.getListFile(
        Collections.singletonList(Constants.STORAGE_ROOT_PATH),
        UriUtils.pathToTreeDocumentUri(Constants.STORAGE_ANDROID_DATA_PATH).toString(),
        fileType,
        getTempPath(fileType),
        null,
        context,
        wxsdkInstance);


    }else {

      // Below API 30, the root is passed with no extra URI, temp path or grants.
      super.getListFile(Collections.singletonList(Constants.STORAGE_ROOT_PATH), null,
        fileType, null,null, context, wxsdkInstance);
    }



  }

  @Override
  public void updateFileData(FileBean fileBean) {
      // The exclusion check is made for each bean from its origin path and its file type. Beans it
      // flags are dropped without any observer call.
      if (!hasExcludePath(fileBean.getOriginPath(), fileBean.getFileType())) {
        observer.changerNotify(fileBean);
      }
  }

}
