/*
 * Holds a numeric status together with a JSON object body, visible only within this file.
 */
package com.example.omcaremanagement

import org.json.JSONObject

private data class ApiResult(
    val status: Int,
    val json: JSONObject
)
