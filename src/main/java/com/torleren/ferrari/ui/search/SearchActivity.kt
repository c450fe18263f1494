/*
 * Screen for finding an area by name or pinyin and opening its details. onCreate loads the saved
 * history and the cached locales, binds a results adapter and a history adapter, and sends every
 * search-bar text change or search action to performSearch. performSearch runs filterAreas on a
 * background task and, on success, refills mAreaList and switches between listView and
 * noResultView. Picking a result puts it in a history capped at five entries, saves that history
 * through AppCache, and starts DataDetailsActivity with the area's id and name. Picking a history
 * entry starts the same screen.
 */
package com.torleren.ferrari.ui.search

import app.adapter.AreaSearchAdapter
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.jetfi.wifiesim.R
import com.torleren.ferrari.net.service.model.data.AreaModel
import com.torleren.ferrari.net.service.model.response.LocalesResponse
import com.torleren.ferrari.ui.basic.BaseActivity
import com.torleren.ferrari.ui.data.DataDetailsActivity
import app.cache.AppCache
import dispatch.CallbackDispatcher
import kotlinx.android.synthetic.main.activity_search.*
import task.BackgroundTask
import app.dialogs.PinyinUtil
import app.dialogs.UiUtils
import java.util.Collections
import java.util.Locale

class SearchActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        setLightStatusBar(false)

        // The adapter keeps a reference to mAreaList, so results are always changed in place
        // inside that same list and the list is never replaced.
        mAdapter = AreaSearchAdapter(this@SearchActivity, mAreaList, 1)
        val list: List<AreaModel>? = AppCache.getSearchHistory(this)
        // The saved history is copied into the existing val list rather than assigned, so
        // historyAdapter and AppCache work on one shared list.
        if (list != null) {
            historySearchList.clear()
            historySearchList.addAll(list)
        }
        historyAdapter = AreaSearchAdapter(this@SearchActivity, historySearchList, 0)

        window.statusBarColor = ContextCompat.getColor(this,R.color.colorPrimary)

        listView.setAdapter(mAdapter)
        search_history_recycleView.setAdapter(historyAdapter)
        search_history_recycleView.setOnItemClickListener { adapterView: AdapterView<*>?, view: View?, position: Int, l: Long ->
            val areaModel: AreaModel = historySearchList.get(position)
            // This swaps the tapped entry with the first one rather than moving it to the front.
            // For example, tapping position 3 of [A,B,C,D] gives [D,B,C,A]. The new order is not
            // saved here.
            Collections.swap(historySearchList, position, 0)
            historyAdapter?.notifyDataSetChanged()

            val intent: Intent = Intent(this, DataDetailsActivity::class.java)
            intent.putExtra("areaId", areaModel.id)
            intent.putExtra("areaName", areaModel.name)
            startActivity(intent)
        }
        listView.setOnItemClickListener { adapterView: AdapterView<*>?, view: View?, position: Int, l: Long ->

            val areaModel: AreaModel = mAreaList.get(position)

            // When the list is empty the area is added directly, and historyChanged stays false so
            // the area is not added a second time below.
            if (historySearchList.isEmpty()) {
                historySearchList.add(areaModel)
            } else {
                val iterator: Iterator<AreaModel> = historySearchList.iterator()
                // The flag ends up true only if no entry matched. For example, with a history of
                // [A,B], tapping C gives true and the list becomes [C,A,B]. Tapping B gives false,
                // and B stays where it is.
                while (iterator.hasNext()) {
                    val model: AreaModel = iterator.next()

                    // An area already in the history is not added again.
                    if (model.id == areaModel.id) {
                        historyChanged = false
                        break
                    } else {
                        historyChanged = true
                    }
                }
            }
            if (historyChanged) {
                historySearchList.add(0, areaModel)
                historyChanged = false
            }
            //超过5条数据剔除
            if (historySearchList.size > 5) {
                // Only the first five entries are kept, so the last ones are dropped. For example,
                // six entries lose the sixth.
                val temp: MutableList<AreaModel> = ArrayList<AreaModel>()
                val iterator: Iterator<AreaModel> = historySearchList.iterator()
                var i = 0
                while (iterator.hasNext()) {
                    val model: AreaModel = iterator.next()

                    if (i < 5) {
                        temp.add(model)
                    }
                    i++
                }
                historySearchList.clear()
                historySearchList.addAll(temp)
            }

            // The history is saved before navigation, so it also holds on the next launch.
            AppCache.saveSearchHistory(this, historySearchList)
            historyAdapter?.notifyDataSetChanged()

            val intent: Intent = Intent(
                    this@SearchActivity,
                    DataDetailsActivity::class.java)
            intent.putExtra("areaId", areaModel.id)
            intent.putExtra("areaName", areaModel.name)
            this@SearchActivity.startActivity(intent)
        }

        mAdapter?.notifyDataSetChanged()
        // The screen starts on noResultView with the history refreshed, and the result list
        // hidden.
        updateResultVisibility(true)


        val localsCache: LocalesResponse? = AppCache.getLocales(this)
        if (localsCache != null) {
            // Every locale group's areas are flattened into allAreas. A null obj or a null areas
            // list throws here. If there is no cache, allAreas stays empty and both search
            // callbacks do nothing.
            for (areaItem in localsCache.obj!!) {
                allAreas.addAll(areaItem.areas!!)
            }
        }

        searchBar.setOnSearchListener(object : SearchBar.OnSearchListener {

            override fun onBack() {
                this@SearchActivity.finish()
            }


            // The search action delivers text already trimmed by SearchBar, while text changes
            // arrive untrimmed. filterAreas trims both the same way.
            override fun onSearch(content: CharSequence) {//EditorInfo.IME_ACTION_SEARCH
                if (!allAreas.isNullOrEmpty()) {
                    performSearch(content)
                }
            }

            override fun onTextChanged(content: CharSequence) {
                if (!allAreas.isNullOrEmpty()) {
                    performSearch(content)
                }
            }

        })

        //listview点击空白区域时隐藏键盘
        listView.setOnTouchListener { v: View?, event: MotionEvent? ->
            if (null != v) {
                UiUtils.hideKeyboard(v)
            }
            // Returning false leaves the touch unconsumed, so the list still scrolls and receives
            // item clicks after the keyboard is hidden.
            false
        }

        //搜索历史点击空白区域时隐藏键盘
        search_history_recycleView.setOnTouchListener { v, event ->
            if (null != v) {
                UiUtils.hideKeyboard(v)
            }
            false
        }
        //noResultView点击空白区域时隐藏键盘
        noResultView.setOnTouchListener { v: View?, event: MotionEvent? ->
            if (null != v) {
                UiUtils.hideKeyboard(v)
            }
            false
        }

        //输入框获取焦点并弹出键盘
        searchBar.getEditTextView()?.requestFocus()
        var editText = searchBar.getEditTextView() as EditText
        UiUtils.showKeyboardDelayed(editText)
    }

    /**
     * true shows noResultView and refreshes the history. false shows the results and adds a toast
     * when they are empty. The argument comes from whether the keyword is empty.
     */
    private fun updateResultVisibility(isNoResult: Boolean) {
        if (isNoResult) {
            noResultView.setVisibility(View.VISIBLE)
            historyAdapter?.notifyDataSetChanged()//刷新历史搜索记录
            listView.setVisibility(View.GONE)
        } else {
            listView.setVisibility(View.VISIBLE)
            noResultView.setVisibility(View.GONE)
            if (mAreaList.isEmpty()) {
                showToast(R.string.no_search_result)
            }
        }
    }

    private fun performSearch(keyword: CharSequence) {

        CallbackDispatcher.getInstance().execute(object : BackgroundTask<List<AreaModel>>() {

            // An empty keyword returns to noResultView. A keyword that is not empty but matches
            // nothing shows an empty list and the toast.
            override fun onSuccess(areas: List<AreaModel>) {
                mAreaList.clear()
                if (areas.isNotEmpty()) {
                    mAreaList.addAll(areas)
                }
                mAdapter?.notifyDataSetChanged()
                updateResultVisibility(TextUtils.isEmpty(keyword))
            }

            override fun doInBackground(): List<AreaModel> {
                return filterAreas(keyword.toString())
            }


            // On failure mAreaList and both views keep their previous state.
            override fun onFail() {}
        })

    }

    @Synchronized
    private fun filterAreas(inputKeyword: String?): List<AreaModel> {
        val searchResult: MutableList<AreaModel> = ArrayList<AreaModel>()

        if (!allAreas.isNullOrEmpty()) {
            // The index is built once, on the first search. Each area is its own key, so areas
            // whose pinyin char sets are equal all stay in the index.
            if (pinyinIndex.isNullOrEmpty()) {
                pinyinIndex = LinkedHashMap()
                for (areaModel in allAreas) {
                    if (null == areaModel || TextUtils.isEmpty(areaModel.name)) {
                        continue
                    }
                    val pinyinCharSet: Set<Char>? = PinyinUtil.toPinyinLetters(areaModel.name, false)
                    if (null == pinyinCharSet) {
                        continue
                    }
                    pinyinIndex.put(areaModel, pinyinCharSet)
                }
            }

            if (null == inputKeyword) {
                return searchResult
            }
            // Control characters and spaces are trimmed from both ends, and apostrophes are
            // removed everywhere. For example, " bei'jing " becomes "beijing".
            val keyword: String = inputKeyword.trim({ it <= ' ' }).replace("'", "")
            if (keyword.isEmpty()) {
                return searchResult
            }
            val targetEntries: MutableSet<MutableMap.MutableEntry<AreaModel, Set<Char>>> = pinyinIndex.entries
            // The index is empty only when no area produced a pinyin set. In that case matching
            // falls back to the raw character sets in the else branch below.
            if (targetEntries.isNotEmpty()) {
                val originalSet: Set<Char>? = PinyinUtil.toPinyinLetters(keyword, true)
                // When the converter returns a set for the keyword, matching is a case-sensitive
                // substring test on each name, and the set itself is not used. When it returns
                // null, the lowercased keyword is matched against the pinyin index.
                if (originalSet != null) {
                    for (areaModel in allAreas) {
                        if (null == areaModel || TextUtils.isEmpty(areaModel.name)) {
                            continue
                        }
                        if (areaModel.name?.contains(keyword)!!) {
                            searchResult.add(areaModel)
                        }
                    }
                } else {
                    val charSet: Set<Char> = toCharSet(keyword, true)
                    for (entry in targetEntries) {
                        val pinyinSet: Set<Char> = entry.value
                        val areaModel: AreaModel = entry.key
                        // This is a character-set test, not a substring or order test. For
                        // example, the keyword "bj" matches any area whose pinyin letters include
                        // both 'b' and 'j'. Matches are inserted at index 0, so they come out in
                        // reverse index order.
                        if (pinyinSet.containsAll(charSet)) {
                            if (null != areaModel) {
                                searchResult.add(0, areaModel)
                            }
                        } else {
                            // When the area's own pinyin does not match, each comma-separated
                            // multiAreaCountry name is trimmed and tested the same way. The first
                            // match appends the area once and stops.
                            val multiAreaCountry: String? = areaModel.multiAreaCountry
                            if (null == multiAreaCountry) {
                                continue
                            }
                            val multiAreaCountryArray: List<String> = multiAreaCountry.split(",")
                            for (multiAreaCountryName in multiAreaCountryArray) {
                                val multiNamePinyinCharSet: Set<Char>? =
                                    PinyinUtil.toPinyinLetters(multiAreaCountryName.trim(), false)
                                if (null == multiNamePinyinCharSet) {
                                    continue
                                }
                                if (multiNamePinyinCharSet.containsAll(charSet)) {
                                    searchResult.add(areaModel)
                                    break
                                }
                            }
                        }
                    }
                }
            } else {
                val charSet: Set<Char> = toCharSet(keyword, true)
                // Both sides are lowercased character sets. For example, "na" matches "China"
                // because {c,h,i,n,a} contains both 'n' and 'a'.
                for (areaModel in allAreas) {
                    if (null == areaModel || TextUtils.isEmpty(areaModel.name)) continue
                    val nameCharSet: Set<Char> = toCharSet(areaModel.name!!, true)
                    if (nameCharSet.containsAll(charSet)) {
                        searchResult.add(areaModel)
                    }
                }
            }
        }
        return searchResult
    }

    /**
     * Lowercasing uses the default locale. Repeats and order are lost, so "aa" and "a" produce the
     * same set.
     */
    private fun toCharSet(str: String, lowerCase: Boolean): Set<Char> {
        var str: String = str
        if (lowerCase) {
            str = str.lowercase(Locale.getDefault())
        }
        return charsOf(*str.toCharArray())
    }


    private fun charsOf(vararg chars: Char): Set<Char> {
        val set = HashSet<Char>()
        for (char in chars) {
            set.add(char)
        }
        return set
    }

    /**
     * Meaningful only inside one result click. It is reset to false after each insertion.
     */
    private var historyChanged: Boolean = false
    private var mAdapter: AreaSearchAdapter? = null
    private var historyAdapter: AreaSearchAdapter? = null
    /**
     * Elements may be null. filterAreas skips null entries and entries with empty names.
     */
    private var allAreas: MutableList<AreaModel?> = ArrayList<AreaModel?>()
    private val mAreaList: ArrayList<AreaModel> = ArrayList<AreaModel>()
    private var pinyinIndex: MutableMap<AreaModel, Set<Char>> = LinkedHashMap<AreaModel, Set<Char>>()
    private val historySearchList: ArrayList<AreaModel> = ArrayList<AreaModel>()
}
