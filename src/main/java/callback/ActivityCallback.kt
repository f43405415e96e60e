package callback

/**
 * Told by BaseActivity once the purchase state and the server ad config are known.
 */
interface ActivityCallback {
    fun onComplete()
}
