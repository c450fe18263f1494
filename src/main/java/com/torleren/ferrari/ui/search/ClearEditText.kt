/*
 * An EditText that shows a clear icon in its right compound-drawable slot only while it has focus
 * and holds text, and empties itself when a touch is released over that slot. At construction the
 * icon is taken from the layout's right drawable, or from a default resource, and then hidden.
 * Focus changes and text changes both feed setClearIconVisible, which replaces only slot 2 and
 * keeps the other three drawables as they are.
 */
package com.torleren.ferrari.ui.search

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.jetfi.wifiesim.R

class ClearEditText(context: Context, attrs: AttributeSet) : EditText(context, attrs), View.OnFocusChangeListener {
    private var startDrawable: Drawable? = null
    /**
     * 删除按钮的引用
     */
    private var clearDrawable: Drawable? = null

    /**
     * 控件是否有焦点
     */
    private var focused = false
    /**
     * Losing focus always hides the icon. Gaining focus shows it only if text is already present.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        focused = hasFocus
        if (hasFocus) {
            setClearIconVisible(!text.isEmpty())
        } else {
            setClearIconVisible(false)
        }
    }

    /**
     * 当输入框里面内容发生变化的时候会回调该方法
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (focused) {
            setClearIconVisible(s.isNotEmpty())
        }
    }

    /**
     * 抬起时触摸位置落在右侧删除图标区域内，就清空输入内容
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            if (compoundDrawables[2] != null) {
                // The hit area is the right padding strip, which includes the drawable's width.
                // For example, a width of 300 with a totalPaddingRight of 50 accepts x values from
                // 250 to 300, exclusive at both ends.
                val isInnerWidth = (event.x > width - totalPaddingRight
                        && event.x < width)
                if (isInnerWidth) {
                    // Clearing the text calls onTextChanged, which hides the icon while the field
                    // has focus; super still handles the touch afterwards.
                    setText("")
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * 根据是否需要显示删除按钮来决定图标是否可见
     *
     * @param visible 按钮的可见状态
     */
    protected fun setClearIconVisible(visible: Boolean) {
        // Returning null removes the icon but keeps its space free of any drawable. The stored
        // clearDrawable is reused the next time the icon is shown.
        val drawable = if (visible) clearDrawable else null
        setCompoundDrawables(compoundDrawables[0],
                compoundDrawables[1], drawable, compoundDrawables[3])
    }

    /**
     * 这里的获取左右图标的方式，固定了位置来获取图标，所以程序内其他的图标或者EditText控件就不能使用这种方式，除非位置相同
     */
    init {
        clearDrawable = compoundDrawables[2]
        startDrawable = compoundDrawables[0]
        if (startDrawable == null) {
            startDrawable = ContextCompat.getDrawable(context, R.drawable.icon_search)
        }
        if (clearDrawable == null) {
            clearDrawable = resources
                    .getDrawable(R.drawable.drawable_cancle_white)
        }
        if (clearDrawable != null) {
            // setCompoundDrawables uses the drawable's own bounds, so these bounds decide the
            // icon's size. Each side is its intrinsic size plus 10 px.
            clearDrawable!!.setBounds(0, 0, clearDrawable!!.intrinsicWidth + 10,
                    clearDrawable!!.intrinsicHeight + 10)
        }
        setClearIconVisible(false)
        // The view registers itself as its own focus listener. If another onFocusChangeListener is
        // set later, it replaces this one and the icon stops following focus.
        onFocusChangeListener = this

    }
}
