/*
 * Names the requests Unity can send, each with its exact wire string. toEventFromUnity maps an
 * incoming string back to its constant, so two entries must never share a unityName, or find
 * returns the first.
 */
package com.calnevio.gamebookinter.plugins.values

enum class EventFromUnity(
    val unityName: String
) {

    // internal
    UNSUPPORTED_EVENT_NAME("unsupported_event"),

    // iap
    IAP_CONFIGURE("iap_configure"),
    IAP_USER_LOCATION("iap_user_location"),
    IAP_START_PURCHASE("iap_start_purchase"),
    IAP_FETCH_PRODUCTS("iap_fetch_products"),

    IAP_RESTORE_PURCHASES("iap_restore_purchases_manually"),
    IAP_FINISH_TRANSACTIONS("iap_finish_transactions"),
    IAP_FINISH_ALL_TRANSACTIONS("iap_finish_all_unfinished_transactions"),
    IAP_FETCH_HISTORY("iap_fetch_purchase_history"),
    IAP_MANAGE_SUBSCRIPTIONS("iap_show_manage_subscriptions_sheet"),

    // notification
    NOTIFICATION_SHOW("notif_show"),
    NOTIFICATION_PERMISSION("notif_request_authorization_for_notifications"),
    NOTIFICATION_CHANNEL("notif_channel"),

    // extensions
    NOTIFICATION_FIREBASE_TOKEN("ext_firebase_token"),
    ONESIGNAL_SETUP("ext_onesignal_initialize"),

    /**
     * The semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object {
        @Throws(GbUnsupportedEventNameException::class)
        fun String.toEventFromUnity(): EventFromUnity {
            return try {
                // find gives null when no entry matches, the !! throws, and the catch rethrows
                // with the unknown string. "ext_onesignal_initialize" yields ONESIGNAL_SETUP,
                // "unsupported_event" yields UNSUPPORTED_EVENT_NAME rather than throwing, and
                // "foo" throws GbUnsupportedEventNameException("foo").
                entries.find { it.unityName == this }!!
            } catch (exception: Exception) {
                throw GbUnsupportedEventNameException(this)
            }
        }
    }
}
