/*
 * Holds the parsed weather-service reply; a null value means failure.
 */
package com.meizu.flyme.toolbox.bizcore.compass

data class AltitudePressureBean(
    val code: Int,
    val msg: String,
    val ui: Int,
    val value: Value?
)
