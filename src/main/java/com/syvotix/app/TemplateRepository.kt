package com.syvotix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.syvotix.app.models.TemplateSlot
import java.io.File

/**
 * One template bitmap per slot, kept as "<slot>.png" in the app's external "templates" folder,
 * which adb push reaches.
 */
class TemplateRepository(context: Context) {
    
    private val folder = context.getExternalFilesDir("templates")
    private val templates = mutableMapOf<String, Bitmap>()
    
    fun loadTemplates() {
        templates.clear()
        TemplateSlot.ALL.forEach { slot ->
            val file = File(folder, "$slot.png")
            if (file.exists()) {
                BitmapFactory.decodeFile(file.path)?.let { templates[slot] = it }
            }
        }
    }
    
    fun getTemplate(slot: String): Bitmap? {
        return templates[slot]
    }
    
    fun saveTemplate(slot: String, template: Bitmap): String {
        val file = File(folder, "$slot.png")
        savePng(template, file)
        templates[slot] = template
        return file.absolutePath
    }
    
    fun count(): Int {
        return templates.size
    }
    
}

fun savePng(bitmap: Bitmap, file: File) {
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
