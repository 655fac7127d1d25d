/*
 * Lazily builds one Typeface per weight constant and caches it in a static SparseArray keyed by
 * that constant. Every font view therefore reuses the same instance after the first lookup.
 */
package com.valtavia.library.weight.font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.SparseArray;

/**
 * The typefaces of the font views, one per weight, made once from the system font.
 */
public class MediumManager {
    public static final int REGULAR = 1;
    public static final int BOLD = 2;
    public static final int HEAVY = 3;
    public static final int MEDIUM = 4;

    /**
     * Filled on demand; a key missing from the array means that weight has not been built yet.
     */
    private static final SparseArray<Typeface> TYPEFACES = new SparseArray<>();

    public static Typeface setFont(Context context, int type) {
        Typeface typeface = TYPEFACES.get(type);
        if (typeface == null) {
            // MEDIUM gives 500, BOLD 700 and HEAVY 900. REGULAR, or any other value, gives 400 and
            // is cached under its own key.
            int weight = type == MEDIUM ? 500 : type == BOLD ? 700 : type == HEAVY ? 900 : 400;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28 and up takes the numeric weight directly, not italic.
                typeface = Typeface.create(Typeface.DEFAULT, weight, false);
            } else {
                // Older systems have no numeric weights: 700 and 900 both become BOLD, while 400
                // and 500 become NORMAL, so MEDIUM looks regular there.
                typeface = Typeface.create(Typeface.DEFAULT, weight >= 700 ? Typeface.BOLD : Typeface.NORMAL);
            }
            TYPEFACES.put(type, typeface);
        }
        return typeface;
    }
}
