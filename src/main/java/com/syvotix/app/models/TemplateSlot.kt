package com.syvotix.app.models

/**
 * ثوابت قوالب المطابقة
 * Matching templates constants
 */
object TemplateSlot {

    // Upper slots
    const val UPPER_8 = "upper-8"
    const val UPPER_9 = "upper-9"

    // Lower slots
    const val LOWER_8 = "lower-8"
    const val LOWER_9 = "lower-9"

    // New slots
    const val SIGN_IN = "sign_in"
    /**
     * Rewarded and not-rewarded keys are kept as separate slot entries.
     */
    const val REWARDED = "rewarded"
    const val NOT_REWARDED = "not_rewarded"

    val UPPER_SLOTS = listOf(UPPER_8, UPPER_9)
    val LOWER_SLOTS = listOf(LOWER_8, LOWER_9)
    val NEW_SLOTS = listOf(SIGN_IN, REWARDED, NOT_REWARDED)
    /**
     * Order is upper, then lower, then new slots; each key appears once, seven in total.
     */
    val ALL = UPPER_SLOTS + LOWER_SLOTS + NEW_SLOTS
}
