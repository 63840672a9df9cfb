/*
 * Lists one file kind under the shared storage root on every API level, with no URI grants, tree
 * URI or temp path. It reports every result except those under the Android data folder.
 */
package com.garnolia.filemanger.manager;

import android.content.Context;

import com.garnolia.filemanger.Constants;
import com.garnolia.filemanger.base.BaseFileManager;
import com.garnolia.filemanger.entity.FileBean;
import com.taobao.weex.WXSDKInstance;

import java.util.Collections;

public class FileSystem extends BaseFileManager {

  @Override
  public void getListFile(String fileType,
                             Context context,
                             WXSDKInstance wxsdkInstance
  ) {

    if (fileType == null) return;
    super.getListFile(Collections.singletonList(Constants.STORAGE_ROOT_PATH), null,
      fileType,null,null, context, wxsdkInstance);
  }

  @Override
  public void updateFileData(FileBean fileBean) {
    // A prefix test on the plain file path, so any file below STORAGE_ANDROID_DATA_PATH is
    // dropped.
    if (!fileBean.getFilePath().startsWith(Constants.STORAGE_ANDROID_DATA_PATH)) {
      observer.changerNotify(fileBean);
    }
  }

}
