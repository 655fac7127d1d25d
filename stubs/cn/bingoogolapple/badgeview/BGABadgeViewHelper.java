// Stand-in for BGABadgeView's BGABadgeViewHelper: keeps a view's badge (hidden, a small dot, or text)
// and draws it at the view's top right corner.
package cn.bingoogolapple.badgeview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

public class BGABadgeViewHelper {
    private final View mBadgeable;
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBadgeRect = new RectF();
    private int mBadgeBgColor = Color.RED;
    private final int mBadgeTextColor = Color.WHITE;
    private boolean mIsShowBadge;
    private String mBadgeText;

    public BGABadgeViewHelper(View badgeable) {
        mBadgeable = badgeable;
        mBadgePaint.setTextAlign(Paint.Align.CENTER);
        mBadgePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, badgeable.getResources().getDisplayMetrics()));
    }

    public void setBadgeBgColorInt(int badgeBgColor) {
        mBadgeBgColor = badgeBgColor;
        mBadgeable.postInvalidate();
    }

    public void showCirclePointBadge() {
        showTextBadge(null);
    }

    public void showTextBadge(String badgeText) {
        mIsShowBadge = true;
        mBadgeText = badgeText;
        mBadgeable.postInvalidate();
    }

    public void hiddenBadge() {
        mIsShowBadge = false;
        mBadgeable.postInvalidate();
    }

    public boolean isShowBadge() {
        return mIsShowBadge;
    }

    /** The text shown, or null while a dot (or nothing) is shown. */
    public String getBadgeText() {
        return mIsShowBadge ? mBadgeText : null;
    }

    public void drawBadge(Canvas canvas) {
        if (!mIsShowBadge) {
            return;
        }
        float density = mBadgeable.getResources().getDisplayMetrics().density;
        int width = mBadgeable.getWidth();
        mBadgePaint.setColor(mBadgeBgColor);
        if (mBadgeText == null || mBadgeText.isEmpty()) {
            float radius = 4 * density;
            canvas.drawCircle(width - radius, radius, radius, mBadgePaint);
            return;
        }
        Paint.FontMetrics fm = mBadgePaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float height = textHeight + 4 * density;
        float badgeWidth = Math.max(height, mBadgePaint.measureText(mBadgeText) + 8 * density);
        mBadgeRect.set(width - badgeWidth, 0, width, height);
        canvas.drawRoundRect(mBadgeRect, height / 2, height / 2, mBadgePaint);
        mBadgePaint.setColor(mBadgeTextColor);
        canvas.drawText(mBadgeText, mBadgeRect.centerX(), mBadgeRect.centerY() - (fm.ascent + fm.descent) / 2, mBadgePaint);
    }
}
