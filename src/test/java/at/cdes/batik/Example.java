package at.cdes.batik;

import at.cdes.batik.impl.BatikFontCacheImpl;
import at.cdes.batik.impl.BatikSvgRendererOperationsImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The library's example: measures a text in a font of the default font path and renders an SVG
 * file to a PNG file.
 * Arguments: font name, text, in.svg, out.png, width pt, height pt, dpi.
 */
public class Example {

    public static void main( String[] args ) throws IOException {
        BatikFontCacheImpl fontCache = new BatikFontCacheImpl();
        // Fonts are looked up by name, so the font path is scanned before the first width query.
        fontCache.scanFontNames();
        BatikSvgRendererOperationsImpl ops = new BatikSvgRendererOperationsImpl();
        ops.setFontCache( fontCache );
        try {
            // Text widths are in em, the advance widths divided by the font's units per em.
            System.out.println( "Width of [" + args[1] + "] in [" + args[0] + "]: " + ops.getTextWidth( args[0], args[1] ) + " em" );
            InputStream svg = new FileInputStream( args[2] );
            OutputStream png = new FileOutputStream( args[3] );
            try {
                // Sizes are in points and the output is width × dpi / 72 pixels wide, so 200 pt at
                // 144 dpi gives 400 pixels.
                ops.renderPng( svg, png, Double.parseDouble( args[4] ), Double.parseDouble( args[5] ), Double.parseDouble( args[6] ) );
            }
            finally {
                svg.close();
                png.close();
            }
            System.out.println( "Wrote [" + args[3] + "]." );
        }
        catch( BatikSvgException e ) {
            System.err.println( e.getMessage() );
            // Library errors exit with status 1, while I/O errors propagate out of main.
            System.exit( 1 );
        }
    }
}
