/* The config of a font family. */
package fonts

class FontConfig
