package com.gallabex.jiangzao.page1

import androidx.fragment.app.Fragment
import com.gallabex.jiangzao.R

// 付费页面
class PayFragment : Fragment(R.layout.fragment_pay)
