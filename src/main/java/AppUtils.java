/*
 * Static helpers for the MIDlet: pixel-based word wrapping, picking a numbered file name that is
 * not yet taken in an image folder, resolving image folder roots from system properties, checking
 * user-entered names, and keeping counters plus ColorStripForm.selectedIndex in one RMS record.
 * saveState and loadState must agree on that record's layout, and Main calls loadState before it
 * builds its screens and saveState on destroy.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AppUtils
{

    public static long pictureCount = 0;
    /**
     * Incremented by each saveState call before it is written, so the stored value grows by one
     * per save.
     */
    private static long runCount = 0;
    public static Font defaultFont = Font.getDefaultFont();
    public static Font systemFont = Font.getDefaultFont();
    public static Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * isValidName rejects any name containing one of these eight characters.
     */
    private final static char[] forbiddenChars = { ',', ';', '/', '!', '%', '\"', '\'', '.' };

    /**
     * Measures each character with font.charWidth and breaks at the last space or newline seen,
     * dropping that character. For example, with width 30 and 10-pixel characters, "ab cd" reaches
     * 30 at the space, so "ab" is emitted and the scan resumes at "cd", which ends the text and
     * becomes the second line.
     */
    public static String[] wrapText( String text, int width, Font font )
    {
        // Null or empty input gives a single empty line, not an empty array.
        if( text == null || text.length() == 0 )
            return new String[] { "" };

        Vector lines = new Vector();
        int textLen = text.length();
        char c;

        int lastBreak = -1;     //position of the last possible line break
        int end = 0;
        int startIndex = 0;
        int lineWidth = 0;

        while (startIndex < textLen) {
            //find the end of a line
            while (lineWidth < width && end < textLen) {
                c = text.charAt(end);
                if (c == ' ')
                    lastBreak = end;
                else
                    if (c == '\n') {
                        // Forcing lineWidth to width ends the scan just after the newline and
                        // makes the newline the break point.
                        lineWidth = width;
                        lastBreak = end;
                    }

                lineWidth += font.charWidth(c);
                end++;
            }

            // A break point is only used while text remains; the final piece takes the else branch
            // even if it contains spaces.
            if( end < textLen && lastBreak > -1 ) {
                lines.addElement( text.substring(startIndex, lastBreak) );
                // Resume after the space or newline so it is not carried over, and clear lastBreak
                // so an old position is never reused.
                end = lastBreak + 1;
                lastBreak = -1;
                startIndex = end;
            }
            else {
                // No break point: the word is cut, and the character that overflowed goes to the
                // next line unless it is the line's only one. For example, with width 30 and
                // 10-pixel characters, "abcdef" gives "abc" and "def".
                if( end < textLen && lineWidth > width && end - 1 > startIndex )
                    end--;
                lines.addElement( text.substring(startIndex, end) );
                startIndex = end;
            }

            lineWidth = 0;
        }

        //convert the Vector to array
        int portionCount = lines.size();
        String[] lineSplit = new String[portionCount];
        for( int i = 0; i < portionCount; i++ )
            lineSplit[i] = (String) lines.elementAt( i );

        return lineSplit;
    }

    /**
     * Tries id 1, 2, 3, … in the name pattern from text entry 18, with text entry 17 as the
     * extension, and returns the first name, without extension, whose file does not exist.
     * pathToImages is joined to the name with no separator added.
     */
    public static String findUnusedName( String pathToImages )
    {
        FileConnection fc = null;
        String unusedName = null;
        boolean found = true;
        int id = 0;
        String extension = Texts.get(17);

        //try numbered names until one does not exist yet
        while( found ) {
            id++;
            unusedName = Texts.format(18, new String[] { Integer.toString(id) });
            try {
                fc = (FileConnection) Connector.open( pathToImages + unusedName + extension );
                found = fc.exists();
                System.out.println("exists:"+found);
            } catch( Exception ex ) {
                // A path that cannot be opened counts as free, which also ends the loop.
                found = false;
                ex.printStackTrace();
            } finally {
                if( fc != null )
                    try {
                        fc.close();
                    } catch( Exception ex ) { }
                fc = null;
            }
        }

        System.out.println("");

        return unusedName;
    }

    /**
     * Element 0 is the folder URL for the source and element 1 is the matching text entry used as
     * its label. A source other than 0 or 1 leaves element 0 null and falls to the fallback below.
     */
    public static String[] getImagePaths( int source )
    {
        String[] result = new String[2];
        try {
            //0: phone graphics folder, 1: memory card
            switch( source ) {
            case 0: result[0] = System.getProperty( "fileconn.dir.graphics" );
                result[1] = Texts.get(13);
                break;
            case 1: result[0] = System.getProperty( "fileconn.dir.memorycard" );
                result[1] = Texts.get(14);
                break;
            }
            System.out.println("getPathToImages:"+result[0]);
            // A missing or empty property sets both elements to the fixed fallback root.
            if( result[0] == null || result[0].length() == 0 )
                result[0] = result[1] = "file:///test1/";
        } catch( Exception ex ) {
            result = new String[] { "file:///test1/", "file:///test1/" };
        }

        return result;
    }

    /**
     * Accepts only non-empty text containing none of forbiddenChars.
     */
    public static boolean isValidName( String text )
    {
        if( text == null || text.length() == 0 )
            return false;

        for( int i = 0; i < forbiddenChars.length; i++ )
            if( text.indexOf(forbiddenChars[i]) > -1 )
                return false;

        return true;
    }

    /**
     * Writes one 20-byte record: runCount and pictureCount as longs, then
     * ColorStripForm.selectedIndex as an int. loadState reads them in this order, so both methods
     * must change together.
     */
    public final static void saveState() 
    {
        ByteArrayOutputStream store = null;
        DataOutputStream os = null;

        RecordStore rs = null;

        try {
            store = new ByteArrayOutputStream();
            os = new DataOutputStream(store);

            runCount++;
            os.writeLong( runCount );
            os.writeLong( pictureCount );
            os.writeInt( ColorStripForm.selectedIndex );

            byte[] b = store.toByteArray();

            // The store is created if absent. The first added record gets id 1, the id that
            // setRecord and loadState use afterwards.
            rs = RecordStore.openRecordStore( "wallpaper", true );

            if( rs.getNumRecords() == 0 )
                rs.addRecord( b, 0, b.length );
            else
                rs.setRecord( 1, b, 0, b.length );
        } catch( RecordStoreException ex ) {
            ex.printStackTrace();
        } catch( IOException ex ) {
            ex.printStackTrace();
        } finally {
            // A stream or the store may still be null if an earlier step failed; each close
            // swallows its own exception so the others still run.
            try { os.close(); } catch( Exception ex ) { }
            try { store.close(); } catch( Exception ex ) { }
            try { rs.closeRecordStore(); } catch( Exception ex ) { }
        }
    }

    /**
     * Restores the three values from record 1. With no record the fields keep their defaults;
     * after a read error, the values read so far stay set.
     */
    public final static void loadState() 
    {
        ByteArrayInputStream store = null;
        DataInputStream is = null;

        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore( "wallpaper", true );

            if( rs.getNumRecords() <= 0 )
                return;

            byte[] b = rs.getRecord(1);

            store = new ByteArrayInputStream( b );
            is = new DataInputStream( store );

            runCount = is.readLong();
            pictureCount = is.readLong();
            ColorStripForm.selectedIndex = is.readInt();

            System.out.println( "runs:"+runCount+", pics:"+pictureCount );
        } catch( RecordStoreException ex ) {
            ex.printStackTrace();
        } catch( IOException ex ) {
            ex.printStackTrace();
        } finally {
            try { is.close(); } catch( Exception ex ) { }
            try { store.close(); } catch( Exception ex ) { }
            try { rs.closeRecordStore(); } catch( Exception ex ) { }
        }
    }

    /**
     * True only if the property named by dirKey holds a URL that opens read-write, is not hidden
     * and reports more than zero bytes free; a missing property or any exception gives false.
     */
    public static boolean isDirectoryUsable( String dirKey )
    {
        String dir = System.getProperty( dirKey );

        if( dir == null )
            return false;

        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open( dir, Connector.READ_WRITE );
            if( fc.isHidden() || fc.availableSize() <= 0 )
                return false;
        } catch( Exception ex ) {
            return false;
        } finally {
            // Runs on the early returns too; a null fc throws here and is ignored.
            try { fc.close(); } catch( Exception ex ) { }
        }

        return true;
    }

}
