package com.raltelin.app.ui.home

import com.flyco.tablayout.listener.CustomTabEntity

/**
 * ico1 is shown when the tab is selected, ico2 otherwise.
 */
class HomeTabEntity(val tit: String, val ico1: Int, val ico2: Int) : CustomTabEntity {
    override fun getTabTitle(): String  = tit

    override fun getTabSelectedIcon(): Int = ico1

    override fun getTabUnselectedIcon(): Int = ico2

}
