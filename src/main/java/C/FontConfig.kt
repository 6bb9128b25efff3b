/* The config of a font family. */
package C

class FontConfig
