package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Package-private, so only types in package unnamed can implement or use this reader.
 */
interface EntryReader {

    /**
     * readEntry läser posten fname ur sel.
     * @param retur 
     * @param fname 
     * @param expSize 
     * @param sel 
     */
    public void readEntry(Hashtable retur, String fname, long expSize, InputStream sel) throws IOException;
     /**
      * Återställer läsaren.
      */
    public void reset();
    
    /**
     * Släpper resursen.
     */
    public void release();
        
}
