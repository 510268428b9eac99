/*
 * Contract for measuring text width in a named font and rasterizing an SVG stream to PNG.
 */
package at.cdes.batik;

import java.io.InputStream;
import java.io.OutputStream;

public interface BatikSvgRendererOperations {

    double getTextWidth(String fontName, String text) throws BatikSvgException;

    void renderPng( InputStream svg, OutputStream os, double width, double height, double resolution ) throws BatikSvgException;

}
