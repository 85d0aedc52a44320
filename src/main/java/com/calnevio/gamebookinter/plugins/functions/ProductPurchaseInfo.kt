/*
 * Pairs a product's details with its purchase, or null when there is none.
 */
package com.calnevio.gamebookinter.plugins.functions

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

data class ProductPurchaseInfo(
    val product: ProductDetails,
    val purchase: Purchase?
)
