/*
 * Callback that receives each FileBean a file manager chooses to report.
 */
package com.garnolia.filemanger.impl;

import com.garnolia.filemanger.entity.FileBean;

public interface ObserverImpl {
  void changerNotify(FileBean fileBean);
}
