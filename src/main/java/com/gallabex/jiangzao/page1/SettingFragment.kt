package com.gallabex.jiangzao.page1

import androidx.fragment.app.Fragment
import com.gallabex.jiangzao.R

// 设置页面
class SettingFragment : Fragment(R.layout.fragment_setting)
