/*
 * Carries the pressure reading from the service reply as a string.
 */
package com.meizu.flyme.toolbox.bizcore.compass

data class Value(
    val pressure: String
)
