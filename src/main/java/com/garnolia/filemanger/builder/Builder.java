/*
 * Abstract builder steps: install a BaseFileManager, start a listing for a file kind, then
 * register an observer and return the FileManager that was assembled.
 */
package com.garnolia.filemanger.builder;

import android.content.Context;

import com.garnolia.filemanger.base.BaseFileManager;
import com.garnolia.filemanger.entity.FileManager;
import com.garnolia.filemanger.impl.ObserverImpl;
import com.taobao.weex.WXSDKInstance;

public abstract class Builder {
  public abstract Builder createFileFactory(BaseFileManager fileManager);

  public abstract Builder getFileList(
      String fileType, Context context, WXSDKInstance wxsdkInstance);

  public abstract FileManager create(ObserverImpl observer);
}
