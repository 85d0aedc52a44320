/*
 * Holds a product id, offer token and optional integer replacement mode.
 */
package com.calnevio.gamebookinter.plugins.values

import kotlinx.serialization.Serializable

/**
 * A missing replacementMode decodes as null through its default.
 */
@Serializable
data class StartBillingPayload(
    val productId: ProductId, val offerIdToken: OfferIdToken, val replacementMode: Int? = null
)
