/* A font family and the factory that creates one from a request. */
package r1

import p.FontRequest

interface FontFamily

interface FontFamilyFactory {
    fun createFontFamily(request: FontRequest): FontFamily?
}
