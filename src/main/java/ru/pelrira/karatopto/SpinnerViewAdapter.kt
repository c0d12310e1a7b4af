/*
 * Adapts a list of DeviceItem entries for a dropdown. Each dropdown row is inflated from the
 * device_item layout and shows the item's model name and its baud rate as text.
 */
package ru.pelrira.karatopto

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import ru.pelrira.karatopto.entity.DeviceItem

class SpinnerViewAdapter<T>(
    private val context: Context,
    private val resourceId: Int,
    private val objects: List<DeviceItem>
) : ArrayAdapter<DeviceItem>(context, resourceId, objects) {

    fun getContext_(): Context {
        return context
    }

    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        // A new row is inflated on every call, so convertView is never reused. Parent supplies
        // layout params only, since attachToRoot is false.
        val view: View = inflater.inflate(R.layout.device_item, parent, false)
        val modelTextView = view.findViewById<TextView>(R.id.device_model)
        val modelItem: DeviceItem = objects[position]
        modelTextView.text = modelItem.model_name
        val baudItem: TextView = view.findViewById<TextView>(R.id.baud_rate)
        baudItem.text = modelItem.baud_rate.toString()
        return view
    }
}
