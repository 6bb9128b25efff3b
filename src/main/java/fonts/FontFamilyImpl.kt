/* A font family made from a context, a name and a config. */
package fonts

import android.content.Context

class FontFamilyImpl(val context: Context, val name: String?, val config: FontConfig) : FontFamily
