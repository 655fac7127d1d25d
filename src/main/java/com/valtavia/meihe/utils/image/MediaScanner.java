package com.valtavia.meihe.utils.image;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * 通知系统媒体库扫描新保存的文件，使其出现在相册中
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection mConnection;
    private File mFile;
    private String mMimeType;

    public MediaScanner(Context context) {
        mConnection = new MediaScannerConnection(context, this);
    }

    /**
     * The scan starts once the connection is up; an empty mimeType lets the scanner infer it from
     * the file name.
     */
    public void scanFile(File file, String mimeType) {
        mFile = file;
        mMimeType = mimeType == null || mimeType.isEmpty() ? null : mimeType;
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        mConnection.scanFile(mFile.getAbsolutePath(), mMimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        mConnection.disconnect();
    }
}
