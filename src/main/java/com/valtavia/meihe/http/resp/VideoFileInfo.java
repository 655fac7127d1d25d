/*
 * Plain holder, not Serializable, for one local video or picture read from MediaStore. It keeps
 * the Uri, path, name, a duration in milliseconds and a fileType in which 1 marks a picture.
 * isSelected starts false and is the only state not filled through a setter.
 */
package com.valtavia.meihe.http.resp;

import android.net.Uri;

/**
 * 本地视频/图片（MediaStore）
 */
public class VideoFileInfo {
    public Uri fileUri;
    public String filePath, fileName;
    public long duration;//毫秒
    public int fileType;//1图片
    public boolean isSelected = false;

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
