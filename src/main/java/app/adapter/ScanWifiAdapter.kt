/*
 * Lists scanned Wi-Fi networks, each with a name, a signal icon picked from its signal strength
 * and a lock icon. A tap on a row is forwarded to the ConnectWifiListener with that row's model.
 * setScanResults swaps the list and redraws every row, so callers need no separate refresh.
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
import com.evmerel.wifiexplorer.datalayers.model.ScanWifiModel
import listener.ConnectWifiListener

class ScanWifiAdapter(
    private val context: Context,
    lstModel : List<ScanWifiModel>,
    private val onClickForConnectWifi: ConnectWifiListener
    ) : RecyclerView.Adapter<ScanWifiAdapter.ScanWifiViewHolder>() {

    /**
     * Held by reference, and setScanResults replaces it with the caller's own list rather than a
     * copy.
     */
    private var scanResults = lstModel

    class ScanWifiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanWifiViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_scan_wifi, parent, false)
        return ScanWifiViewHolder(view)
    }

    override fun onBindViewHolder(holder: ScanWifiViewHolder, position: Int) {
        val scanWifiModel = scanResults[position]

        // Bind data to views
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvWifiName).text = scanWifiModel.wifiName

        // The branches are tried in order, so values on a shared range end go to the first match:
        // -50 and -60 both give ic_wifi_3_signal, -70 gives ic_wifi_2_signal and -55 gives
        // ic_wifi_3_signal. Only values above -50 get ic_wifi_scan.
        if (scanWifiModel.signalStrength > -50) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivWifiSignal).setImageResource(R.drawable.ic_wifi_scan)
        } else if (scanWifiModel.signalStrength in -60..-50) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivWifiSignal).setImageResource(R.drawable.ic_wifi_3_signal)
        } else if (scanWifiModel.signalStrength in -70..-60) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivWifiSignal).setImageResource(R.drawable.ic_wifi_2_signal)
        } else if (scanWifiModel.signalStrength < -70) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivWifiSignal).setImageResource(R.drawable.ic_wifi_1_signal)
        }
        // Either password or status equal to 1 shows the unlocked icon; any other combination
        // shows the lock.
        if (scanWifiModel.password == 1) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivLock).setImageResource(R.drawable.ic_un_lock)
        } else if (scanWifiModel.status  == 1) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivLock).setImageResource(R.drawable.ic_un_lock)
        } else {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivLock).setImageResource(R.drawable.ic_lock)
        }

        // The listener is set again on each bind, so a recycled row reports the model it now
        // shows.
        holder.itemView.setOnClickListener {
            onClickForConnectWifi.onConnectClicked(scanWifiModel)
        }
    }

    fun setScanResults(lstScanWifi: ArrayList<ScanWifiModel>) {
        scanResults = lstScanWifi
        // All rows are redrawn because no per-item change is worked out here.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return scanResults.size
    }
}
