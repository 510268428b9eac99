/*
 * Implements the two rendering operations on Batik. Text width is summed from the font's
 * horizontal metrics and kerning, using the injected font cache. PNG output runs Batik's PNG
 * transcoder with a size hint derived from the requested dimensions and resolution. setFontCache
 * must be called before getTextWidth.
 */
package at.cdes.batik.impl;

import at.cdes.batik.BatikFont;
import at.cdes.batik.BatikFontCache;
import at.cdes.batik.BatikSvgException;
import at.cdes.batik.BatikSvgRendererOperations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.batik.svggen.font.table.HmtxTable;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;

public class BatikSvgRendererOperationsImpl implements BatikSvgRendererOperations  {

    private BatikFontCache fontCache;

    public double getTextWidth( String fontName, String text ) throws BatikSvgException {
        final BatikFont font = fontCache.findFont( fontName );
        if( font == null ) {
            throw new BatikSvgException("Font [" + fontName + "] could not be found.");
        }
        final double unitsPerEm = font.getFont().getHeadTable().getUnitsPerEm();
        final HmtxTable hmtx =  font.getFont().getHmtxTable();
        // -1 marks that there is no previous glyph, so the first glyph gets no kerning.
        int left = -1;
        double w = 0;
        // Advances by code point so that a surrogate pair counts as one character.
        for( int i = 0; i < text.length(); i = text.offsetByCodePoints( i, 1 ) ) {
            final int rightCp = text.codePointAt( i );
            final int right = font.getGlyphId( rightCp );
            w += hmtx.getAdvanceWidth( right );
            if( left >= 0 ) {
                w += font.getKernValue( left, right );
            }
            left = right;
        }
        // The result is in ems: advances of 500 and 600 with a kern of -50 at 1000 units per em
        // give 1050 / 1000 = 1.05. Empty text gives 0.
        return w / unitsPerEm;
    }

    public void renderPng( InputStream svg, OutputStream os, double width, double height, double resolution ) throws BatikSvgException {
        final PNGTranscoder t = new PNGTranscoder();
        // Dividing by 72 treats width and height as 1/72-inch units, so 144 at resolution 150
        // gives a 300-pixel hint.
        float w = (float) ( width * resolution / 72.0 );
        float h = (float) ( height * resolution / 72.0 );
        t.addTranscodingHint(ImageTranscoder.KEY_WIDTH, w);
        t.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, h);
        TranscoderInput input = new TranscoderInput(svg);
        TranscoderOutput output = new TranscoderOutput( os );
        try {
            t.transcode(input, output);
            // The streams are flushed but not closed; the caller keeps ownership of both.
            os.flush();
        }
        catch( TranscoderException e ) {
            throw new BatikSvgException("transcoder exception", e);
        }
        catch( IOException e ) {
            throw new BatikSvgException("I/O exception", e);
        }
    }

    public BatikFontCache getFontCache() {
        return fontCache;
    }

    public void setFontCache( BatikFontCache fontCache ) {
        this.fontCache = fontCache;
    }
}
