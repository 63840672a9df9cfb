/*
 * Keeps one FileManager per builder and forwards each step to the BaseFileManager stored in it.
 * createFileFactory must run first, because getFileList and create both call through
 * getBaseFileManager(), which returns null until it is set. Chained calls return this same
 * builder.
 */
package com.garnolia.filemanger.builder;

import android.content.Context;

import com.garnolia.filemanger.base.BaseFileManager;
import com.garnolia.filemanger.entity.FileManager;
import com.garnolia.filemanger.impl.ObserverImpl;
import com.taobao.weex.WXSDKInstance;

public class FileManagerBuilder extends Builder {
  /**
   * Made together with the builder, so every create call on one builder returns this same
   * instance.
   */
  private final FileManager fileManager = new FileManager();

  @Override
  public Builder createFileFactory(BaseFileManager fileManager) {
    this.fileManager.setBaseFileManager(fileManager);
    return this;
  }

  @Override
  public Builder getFileList(
      String fileType,
      Context context,
      WXSDKInstance wxsdkInstance) {
    this.fileManager
        .getBaseFileManager()
        .getListFile(fileType, context, wxsdkInstance);
    return this;
  }

  @Override
  public FileManager create(ObserverImpl observer) {
    // The observer is added to the manager installed by createFileFactory, and that manager's
    // updateFileData reports to it.
    this.fileManager.getBaseFileManager().addObserver(observer);
    return this.fileManager;
  }
}
