/*
 * Names the events sent back to Unity, each with its wire string, and sendEvent takes one of these
 * as the event name.
 */
package com.calnevio.gamebookinter.plugins.values

enum class EventToUnity(val unityName: String) {
    // internal
    UNSUPPORTED_EVENT_NAME("unsupported_event"),

    /**
     * Shared channel for failures; OnesignalService sends it with an ErrorReason and the request's
     * unity name.
     */
    ON_ERROR("on_error"),

    // iap
    IAP_PRODUCTS_FETCHED("iap_on_products_fetched"),
    IAP_PROCESS_PURCHASE("iap_on_process_purchase"),

    IAP_PURCHASES_RESTORED("iap_on_manual_purchase_restoration"),
    IAP_ON_SHOW_MANAGE_SUBSCRIPTIONS_SHEET("iap_on_show_manage_subscriptions_sheet"),
    IAP_ON_CLOSE_MANAGE_SUBSCRIPTIONS_SHEET("iap_on_close_manage_subscriptions_sheet"),

    IAP_ON_TRANSACTIONS_FINISHED("iap_on_transactions_finished"),
    IAP_ON_APP_MESSAGE("iap_on_app_message"),
    IAP_ON_USER_LOCATION("iap_on_user_location"),
    IAP_ON_FETCH_HISTORY("iap_on_fetch_purchase_history"),

    // firebase
    NOTIFICATION_FIREBASE_ON_TOKEN("ext_firebase_on_token"),
    NOTIFICATION_FIREBASE_ON_MESSAGE("ext_firebase_on_message"),

    // onesignal
    ONESIGNAL_SETUP("ext_onesignal_on_initialize")
}
