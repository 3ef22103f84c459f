/*
 * Inflates home_act_fragmnt as this fragment's view and stores it in rootView before initView
 * runs; a HomeActivity may be passed through the second constructor.
 */
package com.raltelin.app.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.raltelin.app.R
import com.raltelin.app.activity.HomeActivity

class ActFragment : Fragment {
    private var rootView: View? = null
    private val TAG = javaClass.simpleName
    constructor() : super()
    private var acv : HomeActivity? = null
    /**
     * Only the no-argument constructor runs when the system recreates the fragment, which leaves
     * acv null.
     */
    constructor(v : HomeActivity): super(){
        this.acv = v
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.home_act_fragmnt ,container,false)

        rootView = v
        initView()
        return v
    }

    private fun initView() {
    }

}
