/*
 * Writes the spinner's chosen ring strategy into the shared params under "ring_strategy", indexing
 * Department.ringStrategyRaw by position, so the spinner items must follow that order.
 */
package `in`.talnonix.android.talnonix.fragments

import android.view.View
import android.widget.AdapterView

import `in`.talnonix.android.talnonix.models.Department

import org.json.JSONObject

class RingStrategySelectedListener(private val params: JSONObject) : AdapterView.OnItemSelectedListener{

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        params.put("ring_strategy",Department.ringStrategyRaw[position])
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }

}
