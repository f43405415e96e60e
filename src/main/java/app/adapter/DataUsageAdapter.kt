/*
 * Lists data usage entries in a RecyclerView, one item_data_usage row per model, with five text
 * fields copied straight from each model on bind. There is no setter here, so the rows change only
 * through the list given at construction.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.ids.ViewIds
import com.evmerel.wifiexplorer.R
import com.evmerel.wifiexplorer.datalayers.model.DataUsageModel

class DataUsageAdapter(
    private val context: Context,
    lstModel : List<DataUsageModel>
) : RecyclerView.Adapter<DataUsageAdapter.DataUsageViewHolder>() {

    /**
     * Kept by reference. Both getItemCount and onBindViewHolder read it, so it must not shrink
     * between a count and the binds that follow unless the adapter is told.
     */
    private var usageItems = lstModel

    class DataUsageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataUsageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_data_usage, parent, false)
        return DataUsageViewHolder(view)
    }

    /**
     * Views are found by id on every bind because the holder keeps no view references.
     */
    override fun onBindViewHolder(holder: DataUsageViewHolder, position: Int) {
        val model = usageItems[position]

        // Bind data to views
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDate).text = model.date
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvMonthYear).text = model.monthYear
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvWifiData).text = model.wifiData
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvMobileData).text = model.mobileData
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvTotalData).text = model.totalData
    }

    override fun getItemCount(): Int {
        return usageItems.size
    }
}
