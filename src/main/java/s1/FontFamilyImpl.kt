/* A font family made from a context, a name and a config. */
package s1

import C.FontConfig
import android.content.Context
import r1.FontFamily

class FontFamilyImpl(val context: Context, val name: String?, val config: FontConfig) : FontFamily
