/* A font family and the factory that creates one from a request. */
package fonts

interface FontFamily

interface FontFamilyFactory {
    fun createFontFamily(request: FontRequest): FontFamily?
}
