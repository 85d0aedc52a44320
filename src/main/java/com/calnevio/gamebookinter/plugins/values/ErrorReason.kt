/*
 * Lists failure causes, each paired with the camelCase string that goes to Unity, such as UNKNOWN
 * with "unknown".
 */
package com.calnevio.gamebookinter.plugins.values

enum class ErrorReason(val unityName: String) {
    UNKNOWN("unknown"),
    PARSING_ERROR("parsingError"),
    USER_CANCELLED("userCancelled"),
    BILLING_UNAVAILABLE("billingUnavailable"),
    NO_PRODUCTS_FOUND("noProductsFound"),
    PRODUCT_NOT_FOUND("productNotFound"),
    NOTIFICATION_NO_PERMISSION("notificationNoPermission"),
    NOTIFICATION_NO_CHANNEL("notificationNoChannel")
}
