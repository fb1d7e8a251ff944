package com.syvotix.app.models

/**
 * منطقة المسح - تحدد موقع وحجم منطقة البحث في الشاشة
 * Scan Area - Defines location and size of search area on screen
 */
data class ScanArea(
    val x: Int,       // الإحداثي X
    val y: Int,       // الإحداثي Y
    val width: Int,   // العرض
    val height: Int   // الارتفاع
) {
    /**
     * Origin may sit at zero, but a zero-sized width or height counts as invalid.
     */
    fun isValid(): Boolean = x >= 0 && y >= 0 && width > 0 && height > 0
    
    /**
     * Pipe-separated form, e.g. "10|20|300|40".
     */
    override fun toString(): String = "$x|$y|$width|$height"
}
