/*
 * Loads a TrueType file with Batik's font reader and answers two lookups on it. It gives the glyph
 * id for a Unicode character from the Microsoft-platform UGL cmap. It also gives the kerning
 * adjustment between two glyph ids, from an index built once in the constructor. Instances are
 * created lazily by the font cache and used when measuring text width.
 */
package at.cdes.batik;

import java.util.HashMap;
import java.util.Map;

import org.apache.batik.svggen.font.Font;
import org.apache.batik.svggen.font.table.CmapFormat;
import org.apache.batik.svggen.font.table.KernSubtable;
import org.apache.batik.svggen.font.table.KernTable;
import org.apache.batik.svggen.font.table.KerningPair;
import org.apache.batik.svggen.font.table.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatikFont {

    private static final Logger log = LoggerFactory.getLogger( BatikFont.class );

    // packs both glyph ids into a single map key
    private static Long makeKey( int left, int right ) {
        return left | (((long)right) << 32);
    }

    final Font font;
    /**
     * Null when the font has no kern table or the table has no subtables; every lookup then finds
     * no pair.
     */
    final Map<Long, KerningPair> kernMap;
    final CmapFormat unicodeMap;

    public BatikFont( String path ) {
        font = Font.create( path );
        Table table = font.getTable( Table.kern );
        if( table instanceof KernTable ) {
            KernTable kt = (KernTable)table;
            // Only the first subtable is indexed; if it lists a pair twice, the later entry
            // replaces the earlier one.
            if( kt.getSubtableCount() > 0 ) {
                KernSubtable st = kt.getSubtable( 0 );
                int n = st.getKerningPairCount();
                kernMap = new HashMap<Long, KerningPair>( n );
                for( int i = 0; i < n; i++ ) {
                    KerningPair kp = st.getKerningPair( i );
                    Long key = makeKey( kp.getLeft(), kp.getRight() );
                    kernMap.put( key, kp );
                }
                if( log.isDebugEnabled() ) {
                    log.debug( "Found [" + kernMap.size() + "] kern pairs in font file [" + path + "]." );
                }
            }
            else {
                kernMap = null;
            }
        }
        else {
            kernMap = null;
        }
        unicodeMap = font.getCmapTable().getCmapFormat( Table.platformMicrosoft, Table.encodingUGL );
    }

    public KerningPair findKernPair( int left, int right ) {
        if( kernMap == null ) return null;
        return kernMap.get( makeKey(left,right) );
    }

    public short getKernValue( int left, int right ) {
        final KerningPair kp = findKernPair( left, right );
        // A missing pair means no adjustment, so callers can add the result unconditionally.
        return kp == null ? 0 : kp.getValue();
    }

    public int getGlyphId( int charCode ) {
        return unicodeMap.mapCharCode( charCode );
    }

    public Font getFont() {
        return font;
    }
}
