/*
 * Only the snap preferences are overridden, so scroll speed and distance stay those of
 * LinearSmoothScroller, on either scroll axis.
 */
package app.auth

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

// 平滑滚动时将目标项对齐到列表的起始位置
class SnapToStartScroller(context: Context) : LinearSmoothScroller(context) {
    /**
     * -1 is LinearSmoothScroller.SNAP_TO_START.
     */
    override fun getVerticalSnapPreference(): Int {
        // 纵向滚动时对齐到顶部
        return SNAP_TO_START
    }

    override fun getHorizontalSnapPreference(): Int {
        // 横向滚动时对齐到起始边
        return SNAP_TO_START
    }
}
