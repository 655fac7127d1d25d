/*
 * Lists videos and images from the device's external media store as VideoFileInfo items. Each
 * method queries the content resolver with a fixed column set and walks the cursor row by row. For
 * each row it builds a content URI from the _ID, adds the path and display name, and closes the
 * cursor before returning. Videos also carry a duration and are kept only when the name ends in
 * ".mp4"; images are all kept and given file type 1. A null cursor yields an empty list.
 */
package com.valtavia.meihe.utils.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.valtavia.library.utils.log.HHLog;
import com.valtavia.meihe.http.resp.VideoFileInfo;

import java.util.ArrayList;

/**
 * 描述：视频管理类
 */
public class VideoManagerHelper {
    private final Uri mUri;
    private final Context mContext;
    //Android 内容解析者   用户解析内容提供者返回的Uri地址
    private final ContentResolver mContentResolver;
    /**
     * Created on the first getInstance call; later calls return it and ignore the context they
     * pass.
     */
    private static VideoManagerHelper sInstance = null;

    private VideoManagerHelper(Context mContext) {
        mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Keeps the application context, so an Activity passed in is not held by the static
        // instance.
        this.mContext = mContext.getApplicationContext();
        this.mContentResolver = mContext.getApplicationContext().getContentResolver();
    }

    public static VideoManagerHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoManagerHelper(context);
        }
        return sInstance;
    }

    /**
     * 获取视频
     */
    public ArrayList<VideoFileInfo> getAllVideo() {
        ArrayList<VideoFileInfo> fileItems = new ArrayList<>();  // 定义视频item 对象组

        String[] PROJECTION = new String[]{
                MediaStore.Video.Media._ID,           // 视频id
                MediaStore.Video.Media.DATA,          // 视频文件路径
                MediaStore.Video.Media.DISPLAY_NAME,  // 视频文件名称
                MediaStore.Video.Media.DURATION        // 视频文件时长
        };

        Cursor cursor = mContentResolver.query(mUri, PROJECTION, null, null, null);

        if (null == cursor) {
            return fileItems;
        }
        // moveToFirst returns false for an empty result, so the do/while body runs only when at
        // least one row exists.
        if (cursor.moveToFirst()) {    //判断是否有数据
            do {
                VideoFileInfo fileItem = new VideoFileInfo();

                long videoId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                Uri videoURI = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
                fileItem.setFileUri(videoURI);    // 封装视频uri 地址

                String videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                fileItem.setFilePath(videoPath);    // 封装视频文件路径

                String videoName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                fileItem.setFileName(videoName);    // 封装视频文件名称

                long videoDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                if (videoDuration < 0) {
                    videoDuration = 0;
                }
                fileItem.setDuration(videoDuration);    // 封装视频文件时长
                // The check is case-sensitive: "clip.mp4" is kept, while "clip.MP4" or "clip.mkv"
                // is dropped. Video items never get a file type set here.
                if ((fileItem.getFileName() != null && fileItem.getFileName().endsWith(".mp4"))) {
                    fileItems.add(fileItem);
                }

                // Logs every row, including rows dropped by the filter above.
                HHLog.w("fileItem = " + fileItem.toString());

            } while (cursor.moveToNext());      // 将游标移动向下一行
        }
        cursor.close();
        return fileItems;
    }

    /**
     * 获取图片
     */
    public ArrayList<VideoFileInfo> getAllPictrue() {
        ArrayList<VideoFileInfo> fileItems = new ArrayList<>();  // 定义图片item 对象组
        final String[] STORE_IMAGES = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DESCRIPTION
        };
        Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES, null, null, null);
        if (cursor == null) {
            return fileItems;
        }
        // The cursor starts before the first row, so the first moveToNext lands on row one and an
        // empty result skips the loop.
        while (cursor.moveToNext()) {
            VideoFileInfo fileItem = new VideoFileInfo();
            long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri photoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
            fileItem.setFileUri(photoUri);    // 封装图片uri 地址

            String photoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            fileItem.setFilePath(photoPath);    // 封装图片文件路径

            String photoName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
            fileItem.setFileName(photoName);    // 封装图片文件名称
            // Every picture item gets type 1, a value getAllVideo never sets.
            fileItem.setFileType(1);
            fileItems.add(fileItem);
        }
        cursor.close();
        return fileItems;
    }
}
