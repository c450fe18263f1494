/*
 * Compound view that inflates layout_search and turns its back icon and ClearEditText into calls
 * on a single OnSearchListener. Each text change is passed on as typed, and the keyboard search
 * action passes the text trimmed of characters up to space. Events that occur before
 * setOnSearchListener is called are dropped.
 */
package com.torleren.ferrari.ui.search

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import com.jetfi.wifiesim.R

class SearchBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private var backIcon: ImageView? = null
    private var editText: ClearEditText? = null
    private var listener: OnSearchListener? = null


    init {
        View.inflate(context, R.layout.layout_search, this)
        backIcon = findViewById(R.id.iv_back)
        editText = findViewById(R.id.et_input_search)
        editText?.apply {
            this.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    listener?.onTextChanged(s)
                }

                override fun afterTextChanged(s: Editable) {}
            })
            this.setOnEditorActionListener { textView, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH && listener != null) {
                    val searchStr: String = textView.text.toString().trim { it <= ' ' }
                    listener?.onSearch(searchStr)
                }
                // Returning false leaves the action unconsumed, so the editor still applies its
                // default handling after onSearch.
                false
            }
        }
        backIcon?.setOnClickListener {
            listener?.onBack()
        }
    }

    /**
     * Null if the inflated layout has no et_input_search view.
     */
    fun getEditTextView(): ClearEditText? {
        return editText
    }

    fun setOnSearchListener(l: OnSearchListener) {
        this.listener = l
    }

    interface OnSearchListener {
        fun onBack()
        fun onSearch(content: CharSequence)
        fun onTextChanged(content: CharSequence)
    }

}
