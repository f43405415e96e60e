package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.ids.ViewIds
import com.evmerel.wifiexplorer.R

/**
 * Shows each ping result as plain text, one row per string.
 */
class PingInfoAdapter(
    lstModel : List<String>) : RecyclerView.Adapter<PingInfoAdapter.PingInfoViewHolder>() {

    /**
     * A copy, so that a caller's list filled on a worker thread never changes under the recycler.
     */
    private var pingResults: List<String> = ArrayList(lstModel)

    class PingInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PingInfoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ping_info, parent, false)
        return PingInfoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PingInfoViewHolder, position: Int) {
        val pingData = pingResults[position]

        // Bind data to views
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvPingInfo).text = pingData
    }

    /**
     * Swaps in a copy of the new list and redraws every row, since no item-level change is known
     * here.
     */
    fun setPingResults(lstPingData : ArrayList<String>) {
        pingResults = ArrayList(lstPingData)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return pingResults.size
    }
}
