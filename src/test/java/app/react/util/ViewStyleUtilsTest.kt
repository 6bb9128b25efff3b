/*
 * Checks the ViewStyleUtils helpers under Robolectric: font styling applied to a recording paint,
 * pointer-events and overflow parsing, and the small instance wrappers. Each font case builds a
 * fresh paint through apply, then reads the resulting typeface back through the Robolectric
 * shadow's font description.
 */
package app.react.util

import fonts.FontConfig
import measuring.HeightMeasurable
import styles.Overflow
import android.graphics.Typeface
import android.text.SpannableString
import android.text.TextPaint
import com.facebook.react.uimanager.PointerEvents.*
import featureflags.FeatureFlagsHolder
import featureflags.LinearTextFlags
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTypeface.FontDesc
import fonts.FontRequest
import fonts.FontFamilyImpl
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class ViewStyleUtilsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    // legacy graphics drop these flags
    private class P : TextPaint() {
        // Set only through the overridden setters below, so each field holds the last value
        // applyFontStyle passed.
        var sub = false
        var linear = false
        override fun setSubpixelText(b: Boolean) { sub = b }
        override fun setLinearText(b: Boolean) { linear = b }
    }

    /**
     * Every paint starts from the same base typeface with NORMAL style and the fixed feature
     * string "tnum", so only weight, style and family vary between cases.
     */
    private fun apply(w: Int, s: Int, fam: String?) = P().apply {
        typeface = Typeface.create("inter", Typeface.NORMAL)
        ViewStyleUtils.applyFontStyle(this, w, s, "tnum", fam, ctx.assets)
    }

    // legacy shadow keeps the weight as style
    private fun desc(p: P) = shadowOf(p.typeface).fontDescription

    @Test
    fun applyFontStyle() {
        // With family null the base family "inter" is kept, and weight 300 is what the description
        // shows.
        var p = apply(300, Typeface.ITALIC, null)
        assertEquals(FontDesc("inter", 300), desc(p))
        assertEquals("tnum", p.fontFeatureSettings)
        assertTrue(p.sub)
        assertFalse(p.linear)
        // Weight 1001 and style -1 are out of range, and the expected description carries 0
        // instead of either.
        assertEquals(FontDesc("inter", 0), desc(apply(1001, -1, null)))
        // The flag accessor is global state, so it is swapped only around one call and restored in
        // finally, which keeps other tests on the default.
        val old = LinearTextFlags.accessor
        LinearTextFlags.accessor = object : FeatureFlagsHolder { override fun enableAndroidLinearText() = true }
        try {
            p = apply(700, 0, "serif")
        } finally {
            LinearTextFlags.accessor = old
        }
        // An explicit family replaces the base one, and with the flag on, linear text is
        // requested.
        assertEquals(FontDesc("serif", 700), desc(p))
        assertTrue(p.linear)
    }

    @Test
    fun pointerEvents() {
        // Both lists below follow this order: AUTO and BOX_ONLY make the view itself a target,
        // while AUTO and BOX_NONE let children receive events.
        val all = listOf(AUTO, NONE, BOX_ONLY, BOX_NONE)
        assertEquals(listOf(true, false, true, false), all.map(ViewStyleUtils::isPointerEventsTarget))
        assertEquals(listOf(true, false, false, true), all.map(ViewStyleUtils::isPointerEventsChildren))
        assertEquals(BOX_NONE, ViewStyleUtils.parsePointerEvents("box-none"))
        assertEquals(AUTO, ViewStyleUtils.parsePointerEvents(null))
        // An unknown value throws, whereas null maps to AUTO.
        assertThrows(IllegalArgumentException::class.java) { ViewStyleUtils.parsePointerEvents("all") }
    }

    @Test
    fun parseOverflow() {
        // Matching ignores case, and a value outside the known three, such as "clip", yields null.
        assertEquals(listOf(Overflow.HIDDEN, Overflow.SCROLL, Overflow.VISIBLE, null),
            listOf("Hidden", "scroll", "VISIBLE", "clip").map(ViewStyleUtils::parseOverflow))
    }

    @Test
    fun instanceMembers() {
        val u = ViewStyleUtils()
        // getHeight returns whatever height() of the passed object reports.
        assertEquals(42, u.getHeight(object : HeightMeasurable { override fun height() = 42 }))
        val config = FontConfig()
        // The cast checks that the result is a FontFamilyImpl that carries the very same context,
        // name and config instances.
        val f = u.createFontFamily(FontRequest(ctx, "Inter", config)) as FontFamilyImpl
        assertSame(ctx, f.context)
        assertEquals("Inter", f.name)
        assertSame(config, f.config)
        assertTrue(u.newConcurrentMap() is ConcurrentHashMap<*, *>)
        // A plain SpannableString is reported as not spannable by this helper.
        assertFalse(u.isSpannable(SpannableString("x")))
    }
}
