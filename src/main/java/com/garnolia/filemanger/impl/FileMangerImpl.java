package com.garnolia.filemanger.impl;

import android.content.Context;
import android.content.UriPermission;

import com.garnolia.filemanger.entity.FileBean;
import com.taobao.weex.WXSDKInstance;

import java.util.List;

/**
 * The first getListFile overload takes resolved search roots and grants; the second takes only a
 * kind of file.
 */
public interface FileMangerImpl {
  void getListFile(List<String> paths, String dataPath, String fileType, String hideDir, List<UriPermission> grantedUriList, Context context, WXSDKInstance wxsdkInstance);
  void getListFile(String fileType, Context context, WXSDKInstance wxsdkInstance);
  void updateFileData(FileBean fileBean);
  void finished();
  public void shutdown();
}
