package com.raltelin.app.ui.home

import com.flyco.tablayout.listener.CustomTabEntity

/**
 * selectedIcon is shown when the tab is selected, unselectedIcon otherwise.
 */
class HomeTabEntity(val title: String, val selectedIcon: Int, val unselectedIcon: Int) : CustomTabEntity {
    override fun getTabTitle(): String  = title

    override fun getTabSelectedIcon(): Int = selectedIcon

    override fun getTabUnselectedIcon(): Int = unselectedIcon

}
