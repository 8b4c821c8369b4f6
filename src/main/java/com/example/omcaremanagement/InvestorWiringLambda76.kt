package com.example.omcaremanagement

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Same shape as InvestorWiringLambda33 but delegates to founderInvestorSectionLambda220, so the
 * two classes are not interchangeable despite identical constructors.
 */
class InvestorWiringLambda76(private val state0: MutableState<*>, private val state1: MutableState<*>, private val state2: MutableState<*>, private val state3: MutableState<*>, private val state4: MutableState<*>) : (JSONObject) -> Unit { override fun invoke(json: JSONObject) { founderInvestorSectionLambda220(state0, state1, state2, state3, state4, json) } }
