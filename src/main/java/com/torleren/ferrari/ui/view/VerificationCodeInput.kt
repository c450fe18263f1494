/*
 * Builds a row of single-character input boxes, optionally split by a divider view, and reports
 * the joined code once every box holds a character. The constructor reads styled attributes into
 * fields, then initViews inflates the boxes and the divider as children in left-to-right order, so
 * each child's position matches its id. Typing runs the shared TextWatcher, which moves focus to
 * the first empty box and then runs checkAndCommit. A delete key press runs backFocus, which
 * clears the last filled box and focuses it. onMeasure and onLayout size and place the children in
 * one row, taking the overall width from the first child's measured size.
 */
package com.torleren.ferrari.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.dialogs.UiUtils
import com.jetfi.wifiesim.R
import com.jetfi.wifiesim.R.styleable
import kotlin.math.max

class VerificationCodeInput(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {
    private val TYPE_PASSWORD = "password"
    private val TAG = "VerificationCodeInput"

    /**
     * Overwritten in init by the box attribute, whose fallback is 4. When a divider is shown,
     * initViews adds one, so from then on it counts child views rather than boxes.
     */
    private var mBox = 6 //输入框个数

    /**
     * Pixel sizes used only when the child_width and child_height attributes are absent.
     */
    private var mBoxWidth = 120  //单个输入框宽度
    private var mBoxHeight = 120 //单个输入框高度

    private var mChildHPadding = 14 //输入框水平方向间隔
    private var mChildVPadding = 14 //输入框垂直方向间隔

    private var mInputType: String = TYPE_PASSWORD

    /**
     * Nullable, but only ever compared with == true, so null behaves as false.
     */
    private var mDividingShow: Boolean? = false

    /**
     * Child position where the divider view is inserted; boxes from this position onward shift one
     * place to the right.
     */
    private var mDividingIndex = 3
    private var mDividingMargin = 0
    private var mDividingHeight = 0
    private var mDividingWidth = 0

    private var mBoxBgFocus: Drawable? = null
    private var mBoxBgNormal: Drawable? = null

    private var mDividingBg: Drawable? = null

    /**
     * Receives the concatenated code only when checkAndCommit finds every box non-empty.
     */
    var mCompleteListener: ((code: String) -> Unit)? = null

    fun interface Listener {
        fun onComplete(code: String)
    }

    init {
        // The attribute reads below replace these three values, so their own fallbacks apply
        // instead: 2dp margin, 2dp width and 12dp height.
        mDividingMargin = UiUtils.dpToPx(context, 1.5f)
        mDividingHeight = UiUtils.dpToPx(context, 2f)
        mDividingWidth = UiUtils.dpToPx(context, 12f)

        context.obtainStyledAttributes(attrs, styleable.VerificationCodeInput)
            .apply {
                mBox = getInt(styleable.VerificationCodeInput_box, 4)
                mChildHPadding = getDimension(styleable.VerificationCodeInput_child_h_padding, 0f).toInt()
                mChildVPadding = getDimension(styleable.VerificationCodeInput_child_v_padding, 0f).toInt()
                mBoxBgFocus = getDrawable(styleable.VerificationCodeInput_box_bg_focus)
                mBoxBgNormal = getDrawable(styleable.VerificationCodeInput_box_bg_normal)
                mInputType = getString(styleable.VerificationCodeInput_inputType) ?: ""
                mBoxWidth = getDimension(styleable.VerificationCodeInput_child_width, mBoxWidth.toFloat()).toInt()
                mBoxHeight = getDimension(styleable.VerificationCodeInput_child_height, mBoxHeight.toFloat()).toInt()
                mDividingShow = getBoolean(styleable.VerificationCodeInput_dividing_show, false)
                mDividingIndex = getInteger(styleable.VerificationCodeInput_dividing_index, 3)
                mDividingMargin = getDimension(
                    styleable.VerificationCodeInput_dividing_margin,
                    UiUtils.dpToPx(context, 2F).toFloat()
                ).toInt()

                mDividingBg = getDrawable(styleable.VerificationCodeInput_bg_dividing)

                mDividingWidth =
                    getDimension(
                        styleable.VerificationCodeInput_dividing_width,
                        UiUtils.dpToPx(context, 2F).toFloat()
                    ).toInt()

                mDividingHeight =
                    getDimension(
                        styleable.VerificationCodeInput_dividing_height,
                        UiUtils.dpToPx(context, 12F).toFloat()
                    ).toInt()

                // Keeps the divider strictly between boxes; for example, mBox 6 with index 0 or 6
                // falls back to 3.
                if (mDividingIndex <= 0 || mDividingIndex >= mBox) {
                    mDividingIndex = 3
                }
                // Runs after every attribute read because it uses mBox, the sizes and the
                // drawables; recycle follows so the TypedArray is released only after it is no
                // longer read.
                initViews()
                recycle()
            }
    }

    /**
     * Passes the flag to every box and the divider; super is not called with it, so the group
     * itself does not receive it.
     */
    override fun setEnabled(isEnable: Boolean) {
        for (index in 0 until childCount) {
            getChildAt(index).setEnabled(isEnable)
        }
    }

    /**
     * Lets children declared in XML carry LinearLayout params with margins and gravity.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LinearLayout.LayoutParams(context, attrs)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        Log.d(VerificationCodeInput::class.java.name, "onLayout")
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            child.visibility = View.VISIBLE
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            // Without a divider each child starts one slot to the right of the previous one, a
            // slot being the child width plus the horizontal padding; 120px boxes with 14px
            // padding start at 0, 134 and 268.
            var left = index * (childWidth + mChildHPadding)
            var right = left + childWidth
            var top = mChildVPadding
            var bottom = top + childHeight

            if (mDividingShow == true) {
                if (index == mDividingIndex) {
                    // The divider starts one margin past where a box at this index would start,
                    // using the larger box dimension as the slot size, and is centred vertically
                    // within that dimension; with 120, 14 and a 4px margin, index 3 starts at 406.
                    left = mDividingMargin + index * (max(mBoxHeight, mBoxWidth) + mChildHPadding)
                    right = left + mDividingWidth
                    top = (max(mBoxHeight, mBoxWidth) - childHeight) / 2
                    bottom = top + childHeight
                } else if (index > mDividingIndex) {
                    // Boxes after the divider are pushed right by the divider width plus two
                    // margins while counting one fewer slot; with a 24px divider, index 4 starts
                    // at 14 + 3*134 + 8 + 24 = 448.
                    left = mChildHPadding + ((index - 1) * (childWidth + mChildHPadding) + 2 * mDividingMargin + mDividingWidth)
                    right = left + childWidth
                    top = mChildVPadding
                    bottom = top + childHeight
                }
            }

            child.layout(left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The default size set by super is kept only when there are no children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        Log.d(VerificationCodeInput::class.java.name, "onMeasure")
        val childCount = childCount
        for (index in 0 until childCount) {//测量子View
            measureChild(getChildAt(index), widthMeasureSpec, heightMeasureSpec)
        }

        if (childCount > 0) {
            val firstView = getChildAt(0)
            val childHeight = firstView.measuredHeight
            val childWidth = firstView.measuredWidth
            // The width is mBox slots minus the trailing padding; 6 boxes of 120 with 14 padding
            // give 6*134 - 14 = 790.
            val width = mBox * (childWidth + mChildHPadding) - mChildHPadding
            // Vertical padding is added both above and below the first child's height.
            val height = childHeight + mChildVPadding * 2
            var widthSize = View.resolveSize(width, widthMeasureSpec)
            if (mDividingShow == true) {
                // Here mBox already includes the divider child, so mBox - 1 is the box count; 6
                // boxes with the example sizes give 8 + 6*134 + 24 = 836.
                widthSize = View.resolveSize(
                    2 * mDividingMargin + (mBox - 1) * (childWidth + mChildHPadding) + mDividingWidth,
                    widthMeasureSpec
                )
            }
            val heightSize = View.resolveSize(height, heightMeasureSpec)
            setMeasuredDimension(widthSize, heightSize)
        }
    }

    /**
     * 初始化输入框
     */
    private fun initViews() {
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Empty text is ignored, so the clear done by backFocus does not push focus forward
            // again.
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    // Focus goes to the first empty box in child order, not simply the next box,
                    // so filling boxes out of order still lands on a gap.
                    focus()
                    checkAndCommit()
                }
            }
        }

        val keyListener = OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                // Acting only on ACTION_DOWN makes one press step back once; returning false
                // leaves the key event to the box's own handling.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    backFocus()
                }
            }
            false
        }
        //当设置分隔符时生成mBox+1个childView， 其中一个是分隔符
        mBox = if (mDividingShow == true) mBox + 1 else mBox
        for (index in 0 until mBox) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            if (mDividingShow == true) {
                if (index == mDividingIndex) {
                    addDividingView(inflater, index)
                } else {
                    addEditTextView(inflater, index, keyListener, watcher)
                }
            } else {
                addEditTextView(inflater, index, keyListener, watcher)
            }

        }
    }

    private fun addDividingView(inflater: LayoutInflater, index: Int) {
        val dividingLayout = inflater.inflate(R.layout.layout_dividing_line, null, false)
        val dividingView = dividingLayout.findViewById<View>(R.id.view_dividing)

        val dividingParam = LinearLayout.LayoutParams(mDividingWidth, mDividingHeight)
        dividingParam.apply {
            leftMargin = mDividingMargin
            rightMargin = mDividingMargin
            gravity = Gravity.CENTER
        }
        dividingView.background = mDividingBg
        dividingView.layoutParams = dividingParam

        dividingView.id = index
        // Inserting at index keeps the divider between the boxes before and after it.
        addView(dividingView, index)
    }

    private fun addEditTextView(inflater: LayoutInflater, index: Int, keyListener: View.OnKeyListener,
                                watcher: TextWatcher) {
        val editLayout =
            inflater.inflate(R.layout.layout_edit_view, null, false)
        val editText = editLayout.findViewById<PromotionReddemCodeEditText>(R.id.edit_text)
        // Placement comes from mChildHPadding and mChildVPadding in onLayout; measureChild and
        // onLayout here do not read these margins.
        val param = LinearLayout.LayoutParams(mBoxWidth, mBoxHeight)
        param.apply {
            topMargin = mChildVPadding
            bottomMargin = mChildVPadding
            rightMargin = mChildHPadding
            leftMargin = mChildHPadding
            gravity = Gravity.CENTER
        }
        editText.setOnKeyListener(keyListener)
        setBg(editText, false)

        // Only the first box requests focus at build time, so entry starts from the left.
        if (index == 0) {
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
        }

        editText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                setBg(editText, true)
            } else {
                setBg(editText, false)
            }
        }

        editText.setTextColor(Color.BLACK)
        editText.layoutParams = param
        editText.gravity = Gravity.CENTER

        // Each box holds at most one character, which checkAndCommit and backFocus rely on when
        // they test for empty text or a length of 1.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(1))
        // The id equals the child position, matching the divider's numbering.
        editText.id = index
        editText.setEms(1)

        editText.addTextChangedListener(watcher)
        addView(editText, index)
    }

    /**
     * A focused box gets the focus drawable and an unfocused box the normal one; when the matching
     * drawable is null, the current background stays.
     */
    private fun setBg(editText: PromotionReddemCodeEditText, focus: Boolean) {
        if (mBoxBgNormal == null || focus) {
            if (mBoxBgFocus != null && focus) {
                editText.background = mBoxBgFocus
            }
            return
        }

        editText.background = mBoxBgNormal
    }

    /**
     * 检测输入完成后自动提交
     */
    private fun checkAndCommit() {
        val stringBuilder = StringBuilder()
        var content: String
        var finished = true
        // Stops at the first empty box, so no partial code is passed on; the type check skips the
        // divider.
        for (index in 0 until childCount) {
            if (getChildAt(index) is PromotionReddemCodeEditText) {
                content = (getChildAt(index) as PromotionReddemCodeEditText).text.toString()
                if (content.isEmpty()) {
                    finished = false
                    break
                } else {
                    stringBuilder.append(content)
                }
            }
        }
        Log.d(TAG, "checkAndCommit:$stringBuilder")
        if (finished) {
            mCompleteListener?.let { it(stringBuilder.toString()) }
        }
    }

    /**
     * 输入时焦点后移
     */
    private fun focus() {
        var editText: PromotionReddemCodeEditText?
        for (index in 0 until childCount) {
            editText = null
            if (getChildAt(index) is PromotionReddemCodeEditText) {
                editText = getChildAt(index) as? PromotionReddemCodeEditText

            }
            if (editText == null) continue
            // When every box is filled, no box matches and focus stays where it is.
            if (editText.text?.length == 0) {
                editText.requestFocus()
                break
            }
        }
    }

    /**
     * 删除后焦点前移
     */
    private fun backFocus() {
        var editText: PromotionReddemCodeEditText? = null
        // Scans from the right, so with A and B typed and the third box empty, delete clears B and
        // focuses it.
        for (i in childCount - 1 downTo 0) {
            if (getChildAt(i) is PromotionReddemCodeEditText) {
                editText = getChildAt(i) as? PromotionReddemCodeEditText
            }
            if (editText != null && editText.text?.length == 1) {
                editText.run{
                    requestFocus()
                    text?.clear()
                    // Puts the cursor at the start of the now-empty box.
                    setSelection(0)
                }
                break
            }
        }
    }
}
