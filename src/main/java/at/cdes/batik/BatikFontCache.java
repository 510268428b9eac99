/*
 * Resolves a font name to a loaded font for text measurement.
 */
package at.cdes.batik;

public interface BatikFontCache {

    BatikFont findFont( String fontName );

}
