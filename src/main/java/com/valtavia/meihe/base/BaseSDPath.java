/*
 * Builds storage directory paths as constants, computed once at class initialisation from the
 * external storage root. Every path ends in a separator, so a file name can be appended directly.
 */
package com.valtavia.meihe.base;

import android.os.Environment;

import java.io.File;

/**
 * 存储路径
 */
public class BaseSDPath {
    //sd卡根目录
    public static final String SD_DIR = Environment.getExternalStorageDirectory() + File.separator;
    //根据模块设置相应文件夹
    public static final String BASD_FILE_DIR = "MeiHe" + File.separator;
    //设置总文件的路径
    public static final String BASE_SDCARD_PATH = SD_DIR + BASD_FILE_DIR;

    public static final String BASE_IMG_PATH = BASE_SDCARD_PATH + "images/";//图片--来自App
    /**
     * Unlike its siblings, this path sits under the storage root itself, not inside the app
     * folder.
     */
    public static final String BASE_ALBUM_IMG_PATH = SD_DIR + "DCIM/Camera/";//图片--来自相机(拍照后存放)
    public static final String BASE_FILE_PATH = BASE_SDCARD_PATH + "files/";//文件
    public static final String BASE_VIDEO_PATH = BASE_SDCARD_PATH + "videos/";//视频
    public static final String BASE_MUSIC_PATH = BASE_SDCARD_PATH + "music/";//音乐
}
