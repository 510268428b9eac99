/*
 * Checked exception the rendering operations throw for an unknown font and to wrap transcoder and
 * I/O failures.
 */
package at.cdes.batik;

public class BatikSvgException extends Exception {

    private static final long serialVersionUID = -6165706032755462573L;

    public BatikSvgException() {
    }

    public BatikSvgException( String message ) {
        super( message );
    }

    public BatikSvgException( Throwable cause ) {
        super( cause );
    }

    public BatikSvgException( String message, Throwable cause ) {
        super( message, cause );
    }
}
