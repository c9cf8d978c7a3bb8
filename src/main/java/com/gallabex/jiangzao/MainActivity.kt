/*
 * Sets up the main layout and keeps its bottom navigation bar so fragments can hide, show or check
 * it; onCreate must run first, because the other methods read the lateinit field.
 */
package com.gallabex.jiangzao

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {
    private lateinit var navView: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navView = findViewById(R.id.nav_view)
    }

    fun hideBottomNavigationView() {
        // GONE also gives up the bar's layout space.
        navView.visibility = View.GONE
    }

    fun showBottomNavigationView() {
        navView.visibility = View.VISIBLE
    }

    fun isShowing(): Boolean = navView.visibility == View.VISIBLE
}
