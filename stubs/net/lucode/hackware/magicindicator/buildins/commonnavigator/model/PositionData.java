// Stand-in for MagicIndicator's PositionData (net.lucode.hackware:magicindicator is served only on JitPack): the
// bounds of one title in the navigator.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.model;

public class PositionData {
    public int mLeft;
    public int mTop;
    public int mRight;
    public int mBottom;

    public int width() {
        return mRight - mLeft;
    }
}
