package com.syvotix.app.models

/**
 * نتيجة المطابقة
 * Match result
 */
data class MatchResult(
    val templateKey: String,  // مفتاح القالب
    val score: Float,         // الدرجة
    val area: String          // المنطقة
)
