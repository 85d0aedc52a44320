/*
 * Exception with no message, used to signal that no products were found.
 */
package com.calnevio.gamebookinter.plugins.values

class GbNoProductsFoundException : Exception()
