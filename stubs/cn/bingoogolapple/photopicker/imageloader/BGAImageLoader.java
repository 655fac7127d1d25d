// Stand-in for BGAPhotoPicker's BGAImageLoader: only its DownloadDelegate callback is used here.
package cn.bingoogolapple.photopicker.imageloader;

import android.graphics.Bitmap;

public abstract class BGAImageLoader {
    public interface DownloadDelegate {
        void onSuccess(String path, Bitmap bitmap);

        void onFailed(String path);
    }
}
