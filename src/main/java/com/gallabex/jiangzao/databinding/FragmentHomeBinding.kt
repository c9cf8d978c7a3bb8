/*
 * Inflates fragment_home and wraps its root LinearLayout the way generated view bindings do, with
 * no child views bound.
 */
package com.gallabex.jiangzao.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gallabex.jiangzao.R

// fragment_home.xml 的视图绑定，形式同视图绑定生成器所生成的类
class FragmentHomeBinding private constructor(val root: LinearLayout) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentHomeBinding {
            // The layout is inflated unattached and added by hand, so the root returned is the
            // inflated layout and not the parent; a root that is not a LinearLayout makes the cast
            // throw.
            val root = inflater.inflate(R.layout.fragment_home, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentHomeBinding(root as LinearLayout)
        }
    }
}
