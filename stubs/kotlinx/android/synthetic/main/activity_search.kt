// Stand-in for the kotlin-android-extensions output for layout activity_search: one property per view
// the code reads, looked up with findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_search

import android.app.Activity
import com.jetfi.wifiesim.R

val Activity.listView: android.widget.ListView get() = findViewById(R.id.listView)
val Activity.search_history_recycleView: android.widget.ListView get() = findViewById(R.id.search_history_recycleView)
val Activity.noResultView: android.view.View get() = findViewById(R.id.noResultView)
val Activity.searchBar: com.torleren.ferrari.ui.search.SearchBar get() = findViewById(R.id.searchBar)
