package com.example.omcaremanagement

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Forwards each JSON object, with the five captured states in constructor order, to
 * founderInvestorSectionLambda265; reordering constructor arguments changes which state each
 * parameter receives.
 */
class InvestorWiringLambda33(private val state0: MutableState<*>, private val state1: MutableState<*>, private val state2: MutableState<*>, private val state3: MutableState<*>, private val state4: MutableState<*>) : (JSONObject) -> Unit { override fun invoke(json: JSONObject) { founderInvestorSectionLambda265(state0, state1, state2, state3, state4, json) } }
