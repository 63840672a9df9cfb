/*
 * Value holder for one app entry: file path, label, package name, icon bytes, a URI string and a
 * selection flag that can be changed. The constructor never sets top and it has no setter, so it
 * reads 0. equals and hashCode cover every field except top, and both treat icon by its contents.
 */
package com.garnolia.filemanger.entity;

import java.util.Arrays;
import java.util.Objects;

public class AppInfo {
  String filePath;

  String appName;

  String pkgName;

  int top;

  boolean selected;

  byte[] icon;


  String uri;

  public AppInfo(String filePath, String appName,String pkgName, boolean selected, byte[] icon, String uri) {
    this.filePath = filePath;
    this.appName = appName;
    this.pkgName = pkgName;
    this.selected = selected;
    this.icon = icon;
    this.uri = uri;
  }

  public String getFilePath() {
    return filePath;
  }

  public String getAppName() {
    return appName;
  }

  public String getPkgName() {
    return pkgName;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public byte[] getIcon() {
    return icon;
  }

  public String getUri() {
    return uri;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AppInfo appInfo = (AppInfo) o;

    // selected takes part in equality and hashing, so calling setSelected on an entry that sits in
    // a hash-based collection changes its hash.
    if (selected != appInfo.selected) return false;
    if (!filePath.equals(appInfo.filePath)) return false;
    if (!appName.equals(appInfo.appName)) return false;
    if (!pkgName.equals(appInfo.pkgName)) return false;
    // Arrays.equals compares the bytes, so two entries whose icon arrays are separate but
    // identical are equal.
    if (!Arrays.equals(icon, appInfo.icon)) return false;
    return uri.equals(appInfo.uri);
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(filePath, appName, pkgName, selected, uri);
    // Arrays.hashCode keeps the hash in step with the content comparison that equals makes on
    // icon.
    result = 31 * result + Arrays.hashCode(icon);
    return result;
  }

  public int getTop() {
    return top;
  }

  @Override
  public String toString() {
    // pkgName and uri are left out, and icon prints as an array reference instead of its bytes.
    return "AppInfo{" +
      "filePath='" + filePath + '\'' +
      ", appName='" + appName + '\'' +
      ", selected=" + selected +
      ", icon=" + icon +
      '}';
  }
}
