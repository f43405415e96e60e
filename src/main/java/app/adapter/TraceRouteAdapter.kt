/*
 * Shows traceroute hops in a RecyclerView, one row per TracerouteHop with its hop number, its host
 * followed by its IP, and its latency. setTraceRoutes replaces the list and redraws all rows.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.ids.ViewIds
import com.evmerel.wifiexplorer.R
import traceroute.TracerouteHop

class TraceRouteAdapter(
    private val context: Context,
    lstModel : List<TracerouteHop>) : RecyclerView.Adapter<TraceRouteAdapter.TraceViewHolder>() {

    private var traceRoutes = lstModel

    class TraceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TraceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_list_trace, parent, false)
        return TraceViewHolder(view)
    }

    /**
     * The text is built by concatenation rather than from string resources, and this suppression
     * stops lint from warning about it.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: TraceViewHolder, position: Int) {
        val traceRoute = traceRoutes[position]

        // Bind data to views
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvHopNumber).text = (position + 1).toString()
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvHostName).text = traceRoute.host+" (${traceRoute.ip})"
        // Latency is shown as given with a ms suffix, so 12 becomes "12 ms".
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvLatency).text = "${traceRoute.latency} ms"
    }

    fun setTraceRoutes(lstTracesRoute: ArrayList<TracerouteHop>) {
        traceRoutes = lstTracesRoute
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return traceRoutes.size
    }
}
