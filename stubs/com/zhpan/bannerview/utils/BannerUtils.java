// Stand-in for BannerViewPager 3.1.x's utilities (com.zhpan:bannerview is served only on JitPack).
package com.zhpan.bannerview.utils;

import android.content.res.Resources;

public class BannerUtils {

    public static int dp2px(float dpValue) {
        return (int) (0.5f + dpValue * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The list position of an adapter position, when the adapter repeats the list to loop. */
    public static int getRealPosition(int position, int pageSize) {
        return pageSize == 0 ? 0 : (position + pageSize) % pageSize;
    }
}
