// Part of the BGAPhotoPicker stand-in: the views the picker and preview screens share, built in code
// (a title bar, and a ViewPager adapter that shows one photo per page).
package cn.bingoogolapple.photopicker.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import cn.bingoogolapple.photopicker.imageloader.BGAImage;
import cn.bingoogolapple.photopicker.util.BGAPhotoPickerUtil;

class BGAPhotoViews {
    private BGAPhotoViews() {
    }

    static TextView barText(Context context, CharSequence text, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        int pad = BGAPhotoPickerUtil.dp2px(context, 12);
        view.setPadding(pad, 0, pad, 0);
        return view;
    }

    /** A dark bar: back text on the left, the title in the middle and the given action on the right. */
    static LinearLayout titleBar(Context context, TextView back, TextView title, TextView action) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Color.parseColor("#333333"));
        bar.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        if (action != null) {
            bar.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return bar;
    }

    static int barHeight(Context context) {
        return BGAPhotoPickerUtil.dp2px(context, 48);
    }

    /** One full-size photo per page; a tap on a photo runs onTap when given. */
    static class PhotoPageAdapter extends PagerAdapter {
        private final List<String> mPhotos;
        private final View.OnClickListener mOnTap;

        PhotoPageAdapter(List<String> photos, View.OnClickListener onTap) {
            mPhotos = photos;
            mOnTap = onTap;
        }

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            BGAImage.display(imageView, 0, mPhotos.get(position), 0, 0);
            if (mOnTap != null) {
                imageView.setOnClickListener(mOnTap);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
