/*
 * Inline typed wrapper around a raw offer id token; serializes as the plain string.
 */
package com.calnevio.gamebookinter.plugins.values

@JvmInline
@kotlinx.serialization.Serializable
value class OfferIdToken(val raw: String)
