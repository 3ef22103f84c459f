/*
 * Shows strings as a checkable list and keeps the checked rows in saveChecked, keyed by position.
 * toggle changes that map and redraws the list, and getView sets each row's check mark from it.
 */
package com.raltelin.app.ui.down

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

class CheckedAdapter(ctx: Context, objects: Array<String>,
                     private val isSingle: Boolean = false) : ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, objects) {

    val saveChecked = SparseArray<String>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // A row counts as checked only while its position has an entry; the stored string is not
        // read here.
        view.findViewById<CheckedTextView>(android.R.id.text1).isChecked = saveChecked[position] != null
        return view
    }

    fun toggle(key: Int, value: String) {
        // Single mode keeps at most one entry, so toggling the same key again re-selects it
        // instead of clearing it.
        if (isSingle) {
            saveChecked.clear()
            saveChecked.put(key, value)
        } else {
            if (saveChecked[key] == null) {
                saveChecked.put(key, value)
            } else {
                saveChecked.remove(key)
            }
        }
        notifyDataSetChanged()
    }
}
