/* Loads the typeface for a text style. */
package fonts

import android.content.res.AssetManager
import android.graphics.Typeface

object TypefaceLoader {
    /**
     * The base is the family from assets fonts/<family>.ttf, else the family by name, or the given
     * typeface when no family is named. A weight outside 1..1000 keeps the base's weight, and a
     * negative style keeps the base's italic.
     */
    fun load(typeface: Typeface?, weight: Int, style: Int, fontFamily: String?, assets: AssetManager): Typeface {
        val base = when (fontFamily) {
            null -> typeface ?: Typeface.DEFAULT
            else -> try {
                Typeface.createFromAsset(assets, "fonts/$fontFamily.ttf")
            } catch (e: RuntimeException) {
                Typeface.create(fontFamily, Typeface.NORMAL)
            }
        }
        val italic = if (style < 0) base.isItalic else style and Typeface.ITALIC != 0
        return Typeface.create(base, if (weight in 1..1000) weight else base.weight, italic)
    }
}
