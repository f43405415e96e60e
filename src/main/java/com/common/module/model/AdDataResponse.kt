package com.common.module.model

/**
 * The server ad config: whether ads show, and the promotion that replaces them when
 * changeStatus.isStatusChanged is set. Parsed with Gson, so every field may be missing.
 */
class AdDataResponse(
    var isAdsEnabled: Boolean? = false,
    var changeStatus: ChangeStatus? = null
) {
    class ChangeStatus(
        var isStatusChanged: Boolean? = false,
        var playStoreUrl: String? = null,
        var appLogo: String? = null,
        var description: String? = null,
        var buttonText: String? = null
    )
}
