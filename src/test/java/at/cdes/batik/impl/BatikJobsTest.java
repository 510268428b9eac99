/*
 * These tests build a font cache over a temporary font path before each test and check three
 * things: lookup of fonts by full name, text widths in em including kerning, and SVG-to-PNG
 * rendering scaled by resolution. The cache must be given its path and scanned before the renderer
 * operations read fonts from it, and that is the order setUp follows.
 */
package at.cdes.batik.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.cdes.batik.BatikFont;
import at.cdes.batik.BatikSvgException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.batik.svggen.font.table.HmtxTable;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the library's jobs as a caller joins them, on DejaVu fonts copied from
 * /usr/share/fonts/truetype/dejavu (Debian's fonts-dejavu-core).
 */
public class BatikJobsTest {

    /**
     * The fonts are copied from this system folder, so setUp fails with an IOException where these
     * files are not installed.
     */
    private static final File DEJAVU = new File( "/usr/share/fonts/truetype/dejavu" );

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so no scanned file is
     * carried from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BatikFontCacheImpl fontCache;
    private BatikSvgRendererOperationsImpl ops;

    /**
     * Font path: a missing folder, then one with DejaVuSans.ttf, a sub-folder with DejaVuSerif.ttf,
     * a .ttf file that is no font and a real font whose name does not end in .ttf.
     */
    @Before
    public void setUp() throws IOException {
        File fonts = tmp.newFolder( "fonts" );
        File sub = new File( fonts, "sub" );
        assertTrue( sub.mkdir() );
        copy( "DejaVuSans.ttf", new File( fonts, "DejaVuSans.ttf" ) );
        copy( "DejaVuSerif.ttf", new File( sub, "DejaVuSerif.ttf" ) );
        // The real monospace font is given a .txt name, and the test below expects it not to be
        // indexed.
        copy( "DejaVuSansMono.ttf", new File( fonts, "mono.txt" ) );
        // The scan must get past a .ttf file that does not parse, since setUp has to finish for
        // any test to run.
        Files.write( new File( fonts, "junk.ttf" ).toPath(), "not a font".getBytes( StandardCharsets.US_ASCII ) );
        fontCache = new BatikFontCacheImpl();
        // The missing folder comes first so that the scan has to skip it and go on to the real
        // folder.
        fontCache.setFontPath( new File( tmp.getRoot(), "missing" ) + File.pathSeparator + fonts );
        fontCache.scanFontNames();
        ops = new BatikSvgRendererOperationsImpl();
        ops.setFontCache( fontCache );
    }

    private static void copy( String name, File to ) throws IOException {
        Files.copy( new File( DEJAVU, name ).toPath(), to.toPath() );
    }

    @Test
    public void fontIndexFindsFontsByFullNameInFolderAndSubFolder() {
        BatikFont sans = fontCache.findFont( "DejaVu Sans" );
        assertNotNull( sans );
        assertNotNull( fontCache.findFont( "DejaVu Serif" ) );
        // A repeated lookup returns the same cached object, not a new parse.
        assertSame( sans, fontCache.findFont( "DejaVu Sans" ) );
        assertNull( fontCache.findFont( "DejaVu Sans Mono" ) );
        assertNull( fontCache.findFont( "No Such Font" ) );
    }

    @Test
    public void textWidthAddsKerningOfNeighbouringGlyphs() throws BatikSvgException {
        BatikFont font = fontCache.findFont( "DejaVu Sans" );
        double unitsPerEm = font.getFont().getHeadTable().getUnitsPerEm();
        int kern = font.getKernValue( font.getGlyphId( 'A' ), font.getGlyphId( 'V' ) );
        assertTrue( kern < 0 );
        // Widths are advances divided by units per em, so a pair's width is its two single widths
        // plus kern over units per em; a kern of -64 at 2048 units per em takes off 0.03125 em.
        assertEquals( ops.getTextWidth( "DejaVu Sans", "A" ) + ops.getTextWidth( "DejaVu Sans", "V" ) + kern / unitsPerEm,
                ops.getTextWidth( "DejaVu Sans", "AV" ), 1e-9 );

        int h = font.getGlyphId( 'H' );
        // A pair with no kern entry gives null from the lookup and 0 from the value.
        assertNull( font.findKernPair( h, h ) );
        assertEquals( 0, font.getKernValue( h, h ) );

        HmtxTable hmtx = font.getFont().getHmtxTable();
        // This code point lies outside the 16-bit range and takes two chars in the String, yet the
        // width must equal one glyph's advance, so the width is counted per code point.
        assertEquals( hmtx.getAdvanceWidth( font.getGlyphId( 0x1F600 ) ) / unitsPerEm,
                ops.getTextWidth( "DejaVu Sans", new String( Character.toChars( 0x1F600 ) ) ), 1e-9 );
    }

    @Test( expected = BatikSvgException.class )
    public void textWidthOfUnknownFontThrows() throws BatikSvgException {
        // An unknown font name throws instead of returning a width.
        ops.getTextWidth( "No Such Font", "A" );
    }

    @Test
    public void renderPngScalesPointsToPixelsAtResolution() throws Exception {
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='100' viewBox='0 0 200 100'>"
                + "<rect width='100' height='100' fill='#ff0000'/>"
                + "<rect x='100' width='100' height='100' fill='#0000ff'/></svg>";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ops.renderPng( new ByteArrayInputStream( svg.getBytes( StandardCharsets.UTF_8 ) ), png, 200, 100, 144 );
        BufferedImage image = ImageIO.read( new ByteArrayInputStream( png.toByteArray() ) );
        // Points map to pixels at dpi/72, so 200 x 100 pt at 144 dpi gives 400 x 200 px.
        assertEquals( 400, image.getWidth() );
        assertEquals( 200, image.getHeight() );
        // The colours are opaque ARGB values; x 100 lies in the red left half, which ends at x
        // 200, and x 300 lies in the blue right half.
        assertEquals( 0xffff0000, image.getRGB( 100, 100 ) );
        assertEquals( 0xff0000ff, image.getRGB( 300, 100 ) );
    }

    @Test( expected = BatikSvgException.class )
    public void renderPngOfNonSvgThrows() throws BatikSvgException {
        // Input that does not parse as SVG comes out as the library's exception.
        ops.renderPng( new ByteArrayInputStream( "not svg".getBytes( StandardCharsets.UTF_8 ) ),
                new ByteArrayOutputStream(), 10, 10, 72 );
    }
}
