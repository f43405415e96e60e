/*
 * Shows explore entries in a RecyclerView, each row holding the model's name and icon drawable,
 * and reports a row tap to the CompletionListener as a position. The list is fixed at
 * construction, and there is no method here to replace it.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.ids.ViewIds
import com.evmerel.wifiexplorer.R
import com.evmerel.wifiexplorer.datalayers.model.WifiExploreModel
import listener.CompletionListener

class WifiExploreAdapter(
    private val context: Context,
    lstModel : List<WifiExploreModel>,
    private val onClickForWifiExplore: CompletionListener
    ) : RecyclerView.Adapter<WifiExploreAdapter.WifiExploreViewHolder>() {

    private var exploreItems = lstModel

    class WifiExploreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiExploreViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wifi_explore, parent, false)
        return WifiExploreViewHolder(view)
    }

    override fun onBindViewHolder(holder: WifiExploreViewHolder, position: Int) {
        val exploreModel = exploreItems[position]

        // Bind data to views
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvExploreName).text = exploreModel.name

        // The model's icon is passed on as a drawable resource id.
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivExploreIcon).setImageResource(exploreModel.icon)

        // The click handler captures the position passed to this bind. The listener therefore gets
        // the index the row had when it was last bound, not a model.
        holder.itemView.setOnClickListener {
            onClickForWifiExplore.onItemClick(position)
        }
    }

    override fun getItemCount(): Int {
        return exploreItems.size
    }
}
