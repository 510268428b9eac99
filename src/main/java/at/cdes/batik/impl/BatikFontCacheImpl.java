/*
 * Maps full font names to TrueType files found under a list of directories, and parses each font
 * only when it is first requested. scanFontNames splits the font path and walks each directory
 * recursively. For every matching file it reads just the name table and keys a fresh map with it.
 * findFont then looks a name up and lets its entry build the BatikFont on demand. scanFontNames
 * must run before findFont, since the map is created there, and a path given to setFontPath takes
 * effect only at the next scan.
 */
package at.cdes.batik.impl;

import at.cdes.batik.BatikFont;
import at.cdes.batik.BatikFontCache;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.batik.svggen.font.table.DirectoryEntry;
import org.apache.batik.svggen.font.table.NameTable;
import org.apache.batik.svggen.font.table.Table;
import org.apache.batik.svggen.font.table.TableDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatikFontCacheImpl implements BatikFontCache {

    private static final Logger log = LoggerFactory.getLogger( BatikFontCacheImpl.class );

    /**
     * Accepts directories so the scan can recurse, and readable files ending in .ttf or .TTF;
     * mixed-case endings such as .Ttf are skipped.
     */
    private static final FileFilter FILE_FILTER_INSTANCE = new FileFilter() {
        public boolean accept( File pathname ) {
            return pathname.isDirectory() ||
                    ( pathname.isFile() && pathname.canRead()
                            && ( pathname.getName().endsWith( ".ttf" ) || pathname.getName().endsWith( ".TTF" ) ) );
        }
    };

    public static String DEFAULT_FONT_PATH;

    static {
        final String osName = System.getProperty( "os.name" );
        // On Windows the fonts folder under SystemRoot is used; elsewhere three common font
        // directories are joined with ':', the separator the scan splits on there.
        if( osName.toLowerCase().contains( "window" ) ) {
            DEFAULT_FONT_PATH = System.getenv( "SystemRoot" ) + "\\fonts";
        }
        else {
            DEFAULT_FONT_PATH = "/usr/X11R6/lib/X11/fonts:/usr/share/fonts:/usr/local/share/fonts";
        }
    }

    /**
     * Gives this class a constructor it can call to read a name table directly from a directory
     * entry and the open file.
     */
    private static class NameTableImpl extends NameTable {

        protected NameTableImpl( DirectoryEntry entry, RandomAccessFile raf ) throws IOException {
            super( entry, raf );
        }

    }

    private static class CacheEntry {

        public final File file;
        private BatikFont font;

        public CacheEntry( File file ) {
            this.file = file;
        }

        /**
         * Synchronized so concurrent lookups of one name parse the file once; if the BatikFont
         * constructor throws, font stays null and the next call tries again.
         */
        public synchronized BatikFont getFont() {
            if( font == null ) {
                if( log.isDebugEnabled() ) {
                    log.debug("Parsing font file ["+file.getAbsolutePath()+"].");
                }
                font = new BatikFont(file.getAbsolutePath());
            }
            return font;
        }
    }

    /**
     * Reads only the table directory and the name table rather than the whole font, and closes the
     * file whether or not parsing succeeds.
     */
    private static String parseFontName( File file ) throws IOException {
        RandomAccessFile raf = new RandomAccessFile( file, "r" );
        try {
            TableDirectory td = new TableDirectory( raf );
            DirectoryEntry ne = td.getEntryByTag( Table.name );
            if( ne == null ) {
                throw new IOException("TTF file ["+file+"] does not contain a name table.");
            }
            NameTable nt = new NameTableImpl( ne, raf );
            String name = nt.getRecord( Table.nameFullFontName );
            if( name == null ) {
                throw new IOException("TTF file ["+file+"] does not contain a full font name.");
            }
            return name;
        }
        finally {
            raf.close();
        }
    }

    private String fontPath = DEFAULT_FONT_PATH;
    /**
     * Keyed by full font name; each scan replaces it completely, which also drops any fonts
     * already parsed.
     */
    private Map<String,CacheEntry> fontCache;

    private void scanFontDir( File fontDir ) {
        if( fontDir.isDirectory() ) {
            if( log.isDebugEnabled() ) {
                log.debug( "Scanning font directory [" + fontDir + "]..." );
            }
            // The count logged at the end includes names added by nested directories, and a name
            // that was already present does not add to it.
            final int initialSize = fontCache.size();
            File[] ttfFiles = fontDir.listFiles( FILE_FILTER_INSTANCE );
            if( ttfFiles == null ) {
                log.warn( "Font directory [" + fontDir + "] could not be listed." );
                return;
            }
            for( File ttfFile : ttfFiles ) {
                if( ttfFile.isDirectory() ) {
                    scanFontDir( ttfFile );
                }
                else {
                    try {
                        String name = parseFontName( ttfFile );
                        if( log.isDebugEnabled() ) {
                            log.debug( "Font [" + name + "] found in file [" + ttfFile + "]." );
                        }
                        // A later file with the same full name replaces the earlier entry.
                        fontCache.put( name, new CacheEntry(ttfFile) );
                    }
                    catch( Throwable t ) {
                        log.warn( "Error parsing TTF font file [" + ttfFile + "]", t );
                    }
                }
            }
            if( log.isDebugEnabled() ) {
                log.debug( "Found [" + ( fontCache.size() - initialSize ) + "] fonts in directory [" + fontDir + "]." );
            }
        }
        else {
            if( log.isDebugEnabled() ) {
                if( fontDir.exists() ) {
                    log.debug( "Font directory [" + fontDir + "] exists, but is not a directory." );
                }
                else {
                    log.debug( "Font directory [" + fontDir + "] does not exist." );
                }
            }
        }
    }

    public void scanFontNames() {
        fontCache = new HashMap<String, CacheEntry>( 256 );
        int pos;
        int lastPos = 0;
        do {
            pos = fontPath.indexOf( File.pathSeparatorChar, lastPos );
            // For the path "/a:/b" with ':' as separator, the first pass finds pos 2, scans "/a"
            // and sets lastPos to 3; the second pass finds no separator, scans "/b", and pos -1
            // ends the loop.
            String fontDirName = pos < 0 ? fontPath.substring( lastPos ) : fontPath.substring( lastPos, pos );
            lastPos = pos + 1;
            File fontDir = new File( fontDirName );
            scanFontDir(fontDir);
        }
        while( pos >= 0 );
        log.info("Found [" + fontCache.size() + "] fonts in path ["+ fontPath +"].");
    }

    public BatikFont findFont( String name ) {
        CacheEntry entry = fontCache.get( name );
        if( entry == null ) return null;
        return entry.getFont();
    }

    public String getFontPath() {
        return fontPath;
    }

    public void setFontPath( String fontPath ) {
        // Null or empty values are ignored, and the previous path is kept.
        if( fontPath != null && fontPath.length() > 0 ) {
            this.fontPath = fontPath;
        }
    }
}
