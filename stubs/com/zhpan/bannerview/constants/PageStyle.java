// Stand-in for BannerViewPager 3.1.x's page styles (com.zhpan:bannerview is served only on JitPack).
package com.zhpan.bannerview.constants;

public interface PageStyle {
    int NORMAL = 0;
    int MULTI_PAGE = 1 << 1;
    int MULTI_PAGE_OVERLAP = 1 << 2;
    int MULTI_PAGE_SCALE = 1 << 3;
}
