package app.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.n_2

/**
 * Pages are the given fragments in list order, and the count follows the list size.
 */
class FragmentAdapter(fm: FragmentManager, private val fragments: ArrayList<Fragment>) :
    n_2(fm) {
    override fun getCount(): Int {
        return fragments.size
    }

    override fun a(position: Int): Fragment {
        return fragments[position]
    }
}
