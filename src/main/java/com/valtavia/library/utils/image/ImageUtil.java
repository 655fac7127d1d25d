package com.valtavia.library.utils.image;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Image loading over Glide. A missing context or view, or a destroyed activity, skips the load.
 */
public class ImageUtil {
    private static ImageUtil instance;

    public static ImageUtil getInstance() {
        if (instance == null) {
            instance = new ImageUtil();
        }
        return instance;
    }

    /**
     * url: a String address or path (used as given), a Uri, File or resource id; null clears the view.
     */
    public void loadImage(Context context, ImageView imageView, Object url) {
        if (canLoad(context, imageView)) {
            Glide.with(context).load(url).into(imageView);
        }
    }

    public void loadGifImage(Context context, ImageView imageView, String url) {
        if (canLoad(context, imageView)) {
            Glide.with(context).asGif().load(url).into(imageView);
        }
    }

    private boolean canLoad(Context context, ImageView imageView) {
        if (context == null || imageView == null) {
            return false;
        }
        while (!(context instanceof Activity) && context instanceof ContextWrapper
                && ((ContextWrapper) context).getBaseContext() != null) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return !(context instanceof Activity) || !((Activity) context).isDestroyed();
    }
}
