/*
 * Holds one scan result as plain fields with a getter and setter each, covering name, MIME type,
 * path, size, modified time, origin folder, duration, document URI and the requested kind. It does
 * no checking or conversion of its own.
 */
package com.garnolia.filemanger.entity;

/**
 * One file found by a scan.
 */
public class FileBean {
  private String fileName;

  private String mimeType;

  private long modifiedTime;

  private String filePath;

  private long fileLength;

  // The folder the scan started from, or the granted tree the file was copied from.
  private String originPath;

  /**
   * Kept as text rather than a number, unlike the time and length fields.
   */
  private String duration;

  private String documentUri;

  // The kind the scan was asked for (Constants.FIND_*).
  private String fileType;

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public long getModifiedTime() {
    return modifiedTime;
  }

  public void setModifiedTime(long modifiedTime) {
    this.modifiedTime = modifiedTime;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public long getFileLength() {
    return fileLength;
  }

  public void setFileLength(long fileLength) {
    this.fileLength = fileLength;
  }

  public String getOriginPath() {
    return originPath;
  }

  public void setOriginPath(String originPath) {
    this.originPath = originPath;
  }

  public String getDuration() {
    return duration;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public String getDocumentUri() {
    return documentUri;
  }

  public void setDocumentUri(String documentUri) {
    this.documentUri = documentUri;
  }

  public String getFileType() {
    return fileType;
  }

  public void setFileType(String fileType) {
    this.fileType = fileType;
  }
}
