/*
 * Single-method callback interface that a list's click handler calls with the clicked position.
 */
package listener

/**
 * Reports the index of the tapped explore row.
 */
interface CompletionListener {
    fun onItemClick(position: Int)
}
