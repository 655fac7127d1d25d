/*
 * Renders a View into a white-backed bitmap, writes it as a JPEG in the album folder, and asks the
 * media scanner to index the file. viewSaveToImage drives these steps, returns the saved path or
 * null, and leaves the view VISIBLE. viewSaveToImageAfterGone then hides the view.
 */
package com.valtavia.meihe.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.valtavia.meihe.base.BaseSDPath;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class ViewSaveToImage {
	/**
	 * view转图片保存至本地
	 */
	public static String viewSaveToImage(Context context,View view) {
		view.setDrawingCacheEnabled(true);
		view.setDrawingCacheQuality(1024 * 1024);
		view.setDrawingCacheBackgroundColor(Color.WHITE);

		Bitmap album = loadBitmapFromView(view);

		// Uses a millisecond time stamp, so a time of 1000 gives "img-1000.jpg".
		String fileName = Calendar.getInstance().getTimeInMillis() + "";
		String str = ViewSaveToImage.saveBitmapToSDCard(album, fileName);
		view.destroyDrawingCache();
		view.setVisibility(View.VISIBLE);
		MediaScanner scanner = new MediaScanner(context);
		if (str != null) {
			File file = new File(str);
			scanner.scanFile(file, "");
		}
		return str;
	}

	public static String viewSaveToImageAfterGone(Context context,View view) {
		String path = viewSaveToImage(context,view);
		view.setVisibility(View.GONE);
		return path;
	}
	/**
	 * 保存至SDCARD
	 */
	public static String saveBitmapToSDCard(Bitmap bitmap, String bitName) {
		String path=BaseSDPath.BASE_ALBUM_IMG_PATH;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();// 创建文件夹
		}
		// The path is built by plain concatenation, so BASE_ALBUM_IMG_PATH must end with a
		// separator for the file to land inside that folder.
		String fileName = path
				+ "img-" + bitName
				+ ".jpg";
		try {
			FileOutputStream out = new FileOutputStream(new File(fileName));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return fileName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 加载View获取Bitmap
	 */
	private static Bitmap loadBitmapFromView(View v) {

		int w = v.getWidth();
		int h = v.getHeight();

		// Uses the view's current size. A view not yet measured has width or height 0, and
		// createBitmap throws for that.
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		// 根据view的颜色来，可以修改
		c.drawColor(Color.WHITE);
		v.layout(0, 0, w, h);
		v.draw(c);
		return bmp;
	}
}
