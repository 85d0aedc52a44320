/*
 * Argument error for a payload in an unsupported format, carrying the caller's message.
 */
package com.calnevio.gamebookinter.plugins.values

class GbUnsupportedPayloadFormatException(message: String) :
    IllegalArgumentException(message)
