/*
 * Provides styling helpers for text and touch handling: applying font settings to a TextPaint,
 * classifying pointer-events values, and parsing overflow and pointer-events strings. On the
 * instance side it reports no sequence as spannable, reads heights through HeightMeasurable,
 * builds FontFamilyImpl objects from a FontRequest, and supplies a hash-based concurrent map.
 */
package app.react.util

import fonts.TypefaceLoader
import styles.Overflow
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Typeface
import android.text.TextPaint
import com.facebook.react.uimanager.PointerEvents
import featureflags.LinearTextFlags
import measuring.HeightMeasurable
import measuring.HeightMeasurer
import fonts.FontRequest
import fonts.FontConfig
import fonts.FontFamily
import fonts.FontFamilyFactory
import fonts.FontFamilyImpl
import maps.MapFactory
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class ViewStyleUtils : MapFactory, HeightMeasurer, FontFamilyFactory, SpannableChecker {

    companion object {
        @JvmField
        var instance: ViewStyleUtils? = null

        /**
         * Loads a typeface from the paint's current typeface plus the weight, style, family and
         * asset manager, then applies it with the feature settings and subpixel text. Linear text
         * is only ever switched on, and only when the flag is enabled.
         */
        @JvmStatic
        fun applyFontStyle(
            paint: TextPaint,
            weight: Int,
            style: Int,
            featureSettings: String?,
            fontFamily: String?,
            manager: AssetManager
        ) {
            val typeface: Typeface? = TypefaceLoader.load(
                paint.getTypeface(),
                weight,
                style,
                fontFamily,
                manager
            )
            paint.setFontFeatureSettings(featureSettings)
            paint.setTypeface(typeface)
            paint.setSubpixelText(true)
            if (LinearTextFlags.accessor.enableAndroidLinearText()) {
                paint.setLinearText(true)
            }
        }

        /**
         * True when the view itself can take touches: AUTO and BOX_ONLY.
         */
        @JvmStatic
        fun isPointerEventsTarget(pointerEvents: PointerEvents): Boolean {
            return pointerEvents == PointerEvents.AUTO || pointerEvents == PointerEvents.BOX_ONLY
        }

        /**
         * True when children can take touches: AUTO and BOX_NONE.
         */
        @JvmStatic
        fun isPointerEventsChildren(pointerEvents: PointerEvents): Boolean {
            return pointerEvents == PointerEvents.AUTO || pointerEvents == PointerEvents.BOX_NONE
        }

        @JvmStatic
        fun parseOverflow(value: String): Overflow? {
            val item: Overflow?
            val lower = value.lowercase(Locale.ROOT)
            // The hash of the lowercased input picks a branch, and the equals check confirms the
            // exact word, so a different string with the same hash returns null. For example,
            // "Hidden" gives HIDDEN, and any unknown value gives null.
            when (lower.hashCode()) {
                -1217487446 -> {
                    if (!lower.equals("hidden", ignoreCase = true)) {
                        item = null
                    } else {
                        item = Overflow.HIDDEN
                    }
                }

                -907680051 -> {
                    if (!lower.equals("scroll", ignoreCase = true)) {
                        item = null
                    } else {
                        item = Overflow.SCROLL
                    }
                }

                466743410 -> {
                    if (!lower.equals("visible", ignoreCase = true)) {
                        item = null
                    } else {
                        item = Overflow.VISIBLE
                    }
                }

                else -> item = null
            }
            return item
        }

        /**
         * A null value defaults to AUTO. Otherwise the string is uppercased and hyphens become
         * underscores, so "box-none" becomes BOX_NONE; an unknown name makes valueOf throw
         * IllegalArgumentException.
         */
        @JvmStatic
        fun parsePointerEvents(value: String?): PointerEvents? {
            if (value == null) {
                return PointerEvents.AUTO
            }
            var st = value.uppercase(Locale.US)
            st = st.replace("-", "_")
            return PointerEvents.valueOf(st)
        }
    }

    override fun isSpannable(sequence: CharSequence): Boolean {
        return false
    }

    override fun getHeight(item: Any?): Int {
        // An item that is not a HeightMeasurable, including null, fails the cast and throws.
        return (item as HeightMeasurable).height()
    }

    /**
     * Only the name may be null; the context and config casts throw on any other type.
     */
    override fun createFontFamily(request: FontRequest): FontFamily? {
        return FontFamilyImpl(
            request.context as Context,
            request.name as String?,
            request.config as FontConfig
        )
    }

    /**
     * Hash-based, so keys need no ordering.
     */
    override fun newConcurrentMap(): Any {
        return ConcurrentHashMap<Any, Any>()
    }
}
