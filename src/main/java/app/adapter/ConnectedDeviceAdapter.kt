/*
 * Shows a list of network devices in a RecyclerView, one inflated item_connected_device row per
 * model. The adapter reads whatever list it holds at the moment, so setDevices changes the rows
 * only once the caller refreshes the adapter. Each bind looks up the row's views by id and fills
 * in the name, the address and the icon.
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
import app.util.NetworkUtils
import com.evmerel.wifiexplorer.R
import com.evmerel.wifiexplorer.datalayers.model.WifiDeviceModel

class ConnectedDeviceAdapter(
    private val context: Context,
    lstModel : List<WifiDeviceModel>) : RecyclerView.Adapter<ConnectedDeviceAdapter.ConnectedDeviceViewHolder>() {

    /**
     * Held by reference, not copied, so changes a caller makes to the same list show up at the
     * next count or bind.
     */
    private var devices = lstModel

    class ConnectedDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConnectedDeviceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_connected_device, parent, false)
        return ConnectedDeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: ConnectedDeviceViewHolder, position: Int) {
        val model = devices[position]

        // Bind data to views
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDeviceName).text = model.deviceName
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvIpAddress).text = model.ipAddress
        // The icon image comes from NetworkUtils, using the model and this adapter's context,
        // while the background drawable is taken straight from the model.
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivDeviceIcon).setImageResource(
            NetworkUtils.getDeviceIcon(model,context)
        )
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivDeviceIcon).setBackgroundResource(
            model.backgroundDrawable
        )
    }

    // Replaces the list without notifying the adapter; callers refresh it themselves
    fun setDevices(deviceList: ArrayList<WifiDeviceModel>) {
        devices = deviceList
    }

    override fun getItemCount(): Int {
        return devices.size
    }
}
