/*
 * Flattens a JSONObject into string pairs, stringifying each value with toString.
 */
package com.vk.push.core.metrics.internal

import org.json.JSONObject

fun JSONObject.toMap(): Map<String, String> = keys().asSequence().map { key -> key to get(key).toString() }.toMap()
