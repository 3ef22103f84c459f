package com.raltelin.app.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.raltelin.app.R

/**
 * 首页的子frag
 */
class HomeTestFragment : Fragment {
    constructor() : super()
    /**
     * Stays 0 when the no-argument constructor is used. Kept in the arguments, so a fragment the
     * system recreates keeps its image.
     */
    private val resImg get() = arguments?.getInt("resImg") ?: 0
    constructor(img : Int) : super(){
         arguments = Bundle().apply { putInt("resImg", img) };
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.test, container, false)
        // Throws if the test layout lacks testImg, since the result is used without a null check.
        val im = v.findViewById<ImageView>(R.id.testImg)
        im.setImageResource(resImg)
        return v
    }


}
