package com.valtavia.meihe.utils.helper;

import android.content.Context;
import android.graphics.Bitmap;

import cn.bingoogolapple.photopicker.imageloader.BGAImage;
import cn.bingoogolapple.photopicker.imageloader.BGAImageLoader;
import cn.bingoogolapple.photopicker.util.BGAAsyncTask;
import cn.bingoogolapple.photopicker.util.BGAPhotoPickerUtil;
import cn.bingoogolapple.photopicker.util.BGASavePhotoTask;

import com.valtavia.meihe.R;
import com.valtavia.meihe.base.BaseSDPath;

import java.io.File;

/**
 * @description: 保存图片辅助类
 */
public class SaveImageHelper implements BGAAsyncTask.Callback<Void> {
    private Context mContext;
    /**
     * Non-null while a save is running; savePic ignores new calls until one of the callbacks
     * clears it.
     */
    private BGASavePhotoTask mSavePhotoTask;

    public SaveImageHelper(Context context) {
        this.mContext = context;
    }

    public synchronized void savePic(String url) {
        if (mSavePhotoTask != null) {
            return;
        }

        if (url.startsWith("file")) {
            File imageFile = new File(url.replace("file://", ""));
            if (imageFile.exists()) {
                BGAPhotoPickerUtil.showSafe("图片已保存至" + imageFile.getParentFile().getAbsolutePath() + "文件夹");
                return;
            }
        }

        // The same URL always maps to the same MD5-named .png, so a repeated save finds the
        // earlier file and stops here.
        File downloadFile = new File(BaseSDPath.BASE_ALBUM_IMG_PATH, BGAPhotoPickerUtil.md5(url) + ".png");
        if (downloadFile.exists()) {
            BGAPhotoPickerUtil.showSafe("图片已保存至" + downloadFile.getParentFile().getAbsolutePath() + "文件夹");
            return;
        }

        mSavePhotoTask = new BGASavePhotoTask(this, mContext, downloadFile);
        BGAImage.download(url, new BGAImageLoader.DownloadDelegate() {
            @Override
            public void onSuccess(String url, Bitmap bitmap) {
                if (mSavePhotoTask != null) {
                    mSavePhotoTask.setBitmapAndPerform(bitmap);
                }
            }

            @Override
            public void onFailed(String url) {
                mSavePhotoTask = null;
                BGAPhotoPickerUtil.show(R.string.bga_pp_save_img_failure);
            }
        });
    }

    @Override
    public void onPostExecute(Void aVoid) {
        mSavePhotoTask = null;
    }

    @Override
    public void onTaskCancelled() {
        mSavePhotoTask = null;
    }
}
