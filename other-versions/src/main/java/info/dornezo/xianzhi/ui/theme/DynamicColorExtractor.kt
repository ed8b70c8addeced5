/*
 * Derives one seed color from a bitmap or the wallpaper, and offers helpers that spread a color
 * into a palette, read the system accent and measure contrast. Bitmap and wallpaper extraction
 * both shrink the image and pass it to extractDominantColor on Dispatchers.IO. Extraction paths
 * return a fixed fallback color instead of throwing, while getSystemAccentColor returns null on
 * failure.
 */
package info.dornezo.xianzhi.ui.theme

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.ColorSchemeBuilder
import unnamed.ru4
import kotlin.math.pow

object DynamicColorExtractor {
    
    /**
     * Scales the bitmap down first, so the palette step sees at most 150 pixels on the longer
     * side. Any exception, including one from scaling, returns the same fallback color used at the
     * end of the chain.
     */
    private fun extractDominantColor(bitmap: Bitmap): Color {
        return try {
            val scaledBitmap = scaleBitmap(bitmap, maxSize = 150)
            val palette = ru4.b(scaledBitmap).f()
            
            // Try the palette swatches in order of preference
            val color = palette.C()?.e()
                ?: palette.q()?.e()
                ?: palette.x()?.e()
                ?: palette.u()?.e()
                ?: palette.o()?.e()
                ?: 0xFF6750A4.toInt()
            
            Color(color)
        } catch (e: Exception) {
            Color(0xFF6750A4L)
        }
    }
    
    suspend fun extractFromBitmap(bitmap: android.graphics.Bitmap): Color {
        return withContext(Dispatchers.IO) {
            extractDominantColor(bitmap)
        }
    }
    
    suspend fun extractFromImageUri(context: Context, imageUri: String): Color {
        return withContext(Dispatchers.IO) {
            // The image is not read; the default color is always returned
            try {
                Color(0xFF6750A4L)
            } catch (e: Exception) {
                Color(0xFF6750A4L)
            }
        }
    }
    
    suspend fun extractFromWallpaper(context: Context): Color {
        return withContext(Dispatchers.IO) {
            try {
                val wallpaperManager = android.app.WallpaperManager.getInstance(context)
                val wallpaperDrawable = wallpaperManager.drawable
                // Only a BitmapDrawable wallpaper is sampled. Any other drawable type, a null
                // drawable or an exception from the wallpaper manager returns the fallback color.
                if (wallpaperDrawable != null && wallpaperDrawable is android.graphics.drawable.BitmapDrawable) {
                    val bitmap = wallpaperDrawable.bitmap
                    extractDominantColor(bitmap)
                } else {
                    Color(0xFF6750A4L)
                }
            } catch (e: Exception) {
                Color(0xFF6750A4L)
            }
        }
    }
    
    /**
     * Builds count variants around the base color, with step starting at -count/2. Count 5 gives
     * steps -2..2, count 4 gives -2..1, and a count of 0 or less gives an empty list.
     */
    fun generatePalette(baseColor: Color, count: Int = 5): List<Color> {
        val result = mutableListOf<Color>()
        val hsv = FloatArray(3)
        android.graphics.Color.colorToHSV(baseColor.toArgb(), hsv)
        
        for (i in 0 until count) {
            val variation = hsv.copyOf()
            val step = (i - count / 2).toFloat()
            
            // Each step shifts the hue by 15 degrees. Adding 360 before the modulo keeps small
            // negative results in range: hue 10 at step -2 gives (10 - 30 + 360) % 360 = 340.
            variation[0] = ((hsv[0] + step * 15) + 360) % 360
            // Saturation moves 0.1 per step and value 0.05 per step. Both are clamped so a variant
            // never has saturation below 0.2 or brightness outside 0.3..0.9.
            variation[1] = (hsv[1] + step * 0.1f).coerceIn(0.2f, 1f)
            variation[2] = (hsv[2] + step * 0.05f).coerceIn(0.3f, 0.9f)
            
            result.add(Color(android.graphics.Color.HSVToColor(variation)))
        }
        
        return result
    }
    
    /**
     * The system_accent1 resources need API 31 (S). Older versions, or a lookup that throws,
     * return null, so the caller must supply its own fallback.
     */
    fun getSystemAccentColor(context: Context, isDark: Boolean): Color? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val resId = if (isDark) {
                android.R.color.system_accent1_600
            } else {
                android.R.color.system_accent1_400
            }
            
            try {
                val colorInt = context.getColor(resId)
                Color(colorInt)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }
    
    /**
     * Keeps the aspect ratio by scaling the longer side to maxSize: 600x300 with maxSize 150 gives
     * ratio 0.25 and 150x75. An image already within bounds is returned unchanged.
     */
    private fun scaleBitmap(bitmap: Bitmap, maxSize: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= maxSize && height <= maxSize) return bitmap
        
        val ratio = maxSize.toFloat() / maxOf(width, height)
        val newWidth = (width * ratio).toInt()
        val newHeight = (height * ratio).toInt()
        
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
    
    fun normalizeColor(extractedColor: Color): Color {
        return ColorSchemeBuilder.adjustColor(extractedColor)
    }
    
    /**
     * Argument order does not matter. White on black gives (1 + 0.05) / (0 + 0.05) = 21, and
     * identical colors give 1.
     */
    fun contrastRatio(color: Color, backgroundColor: Color): Double {
        val l1 = relativeLuminance(color)
        val l2 = relativeLuminance(backgroundColor)
        
        val lighter = maxOf(l1, l2)
        val darker = minOf(l1, l2)
        
        return (lighter + 0.05) / (darker + 0.05)
    }
    
    /**
     * Ignores alpha. Each channel is scaled to 0..1 and linearized: values up to 0.03928 are
     * divided by 12.92, and higher values go through the 2.4 power curve. The channels are then
     * weighted, with green counting most, so white yields 1.0 and black 0.0.
     */
    fun relativeLuminance(color: Color): Double {
        val r = android.graphics.Color.red(color.toArgb()) / 255.0
        val g = android.graphics.Color.green(color.toArgb()) / 255.0
        val b = android.graphics.Color.blue(color.toArgb()) / 255.0
        
        val rLin = if (r <= 0.03928) r / 12.92 else ((r + 0.055) / 1.055).pow(2.4)
        val gLin = if (g <= 0.03928) g / 12.92 else ((g + 0.055) / 1.055).pow(2.4)
        val bLin = if (b <= 0.03928) b / 12.92 else ((b + 0.055) / 1.055).pow(2.4)
        
        return 0.2126 * rLin + 0.7152 * gLin + 0.0722 * bLin
    }
}
