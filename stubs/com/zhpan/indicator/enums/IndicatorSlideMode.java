// Stand-in for viewpagerindicator's slide modes (com.zhpan:viewpagerindicator is served only on JitPack).
package com.zhpan.indicator.enums;

public interface IndicatorSlideMode {
    int NORMAL = 0;
    int SMOOTH = 2;
    int WORM = 3;
    int SCALE = 4;
    int COLOR = 5;
}
