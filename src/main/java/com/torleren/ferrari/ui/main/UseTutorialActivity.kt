/*
 * Shows the usage tutorial screen: it inflates the tutorial layout and passes the tutorial string
 * resource to setTitleById.
 */
package com.torleren.ferrari.ui.main

import android.os.Bundle
import com.jetfi.wifiesim.R
import com.torleren.ferrari.ui.basic.BaseActivity

class UseTutorialActivity : BaseActivity() {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_use_tutorial)
        setTitleById(R.string.use_tutorial)
    }
}
