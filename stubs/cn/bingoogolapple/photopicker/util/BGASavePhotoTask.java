// Stand-in for BGAPhotoPicker's BGASavePhotoTask: writes a bitmap as a PNG to the given file, tells the
// media scanner, shows where it went, and calls back.
package cn.bingoogolapple.photopicker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BGASavePhotoTask extends BGAAsyncTask<Void, Void> {
    private final Context mContext;
    private final File mNewFile;
    private Bitmap mBitmap;

    public BGASavePhotoTask(Callback<Void> callback, Context context, File newFile) {
        super(callback);
        mContext = context.getApplicationContext();
        mNewFile = newFile;
    }

    public void setBitmapAndPerform(Bitmap bitmap) {
        mBitmap = bitmap;
        execute(null);
    }

    @Override
    protected Void doInBackground(Void params) {
        File dir = mNewFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mNewFile);
            if (!mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("compress failed");
            }
            out.flush();
            MediaScannerConnection.scanFile(mContext, new String[]{mNewFile.getAbsolutePath()}, null, null);
            BGAPhotoPickerUtil.showSafe("图片已保存至" + (dir == null ? "" : dir.getAbsolutePath()) + "文件夹");
        } catch (Exception e) {
            mNewFile.delete();
            BGAPhotoPickerUtil.showSafe("保存图片失败");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            mBitmap = null;
        }
        return null;
    }
}
