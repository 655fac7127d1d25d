// Stand-in for BGAPhotoPicker's BGAImage: shows an image path or URL in an ImageView and downloads one as
// a Bitmap, both through Glide.
package cn.bingoogolapple.photopicker.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cn.bingoogolapple.photopicker.util.BGAPhotoPickerUtil;

public class BGAImage {
    private BGAImage() {
    }

    public static void display(ImageView imageView, int loadingResId, String path, int width, int height) {
        RequestBuilder<Drawable> request = Glide.with(imageView.getContext()).load(path);
        if (loadingResId != 0) {
            request = request.placeholder(loadingResId).error(loadingResId);
        }
        if (width > 0 && height > 0) {
            request = request.override(width, height);
        }
        request.into(imageView);
    }

    public static void download(final String path, final BGAImageLoader.DownloadDelegate delegate) {
        BGAPhotoPickerUtil.runInUIThread(new Runnable() {
            @Override
            public void run() {
                Glide.with(BGAPhotoPickerUtil.getApp()).asBitmap().load(path).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (delegate != null) {
                            delegate.onSuccess(path, resource);
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (delegate != null) {
                            delegate.onFailed(path);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
            }
        });
    }
}
