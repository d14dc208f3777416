/*
 * Utility routines for a MIDP application, with no shared state between them. readLine reads one
 * line of bytes from a stream and turns it into a String in two stages: decodeUtf8 rewrites each
 * UTF-8 sequence as a two-byte unit with the low byte first, and decodeUtf16 joins those pairs
 * into chars. readLongRecord and deleteRecordStore work on named RecordStores. getPart and
 * countParts treat a string as fields separated by '|'.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Some rms utility functions
 *
 */
public final class RmsHelper {		
    
    /**
     * Fills the caller's buffer up to and including the first LF, or until the stream ends, so
     * buff must be large enough for the longest line. CR bytes are dropped. For "ab\r\n" the
     * buffer holds a, b and LF, with o = 3. Both an empty line and an immediate end of stream
     * return null.
     */
    public final String readLine(InputStream in, byte[] buff) throws IOException {        
        int o = 0;
        int b;
        do {
            if ((b = in.read()) == -1) {
                break;
            }            
            if (b != 13) {
                buff[o++] = (byte) b;
            }            
        } while(o < 1 || buff[o - 1] != 10);
        String r = null;
        // a last line without LF keeps all its bytes
        int n = b == 10 ? o - 1 : o;
        if (n > 0) {            
            byte[] decoded = decodeUtf8(buff, 0, n);
            r = decodeUtf16(decoded, 0, decoded.length);
        }
        return r;
    }

    /**
     * UTF-16 decode utility function
     */
    private static String decodeUtf16(byte pByte[], int srcOffset, int nbytes) {
        // endOffset is the last index, so the loop reads complete pairs only, and an odd trailing
        // byte is ignored.
        int endOffset = srcOffset + nbytes - 1;
        StringBuffer sb = new StringBuffer();
        try {
            int offset = srcOffset;
            while (offset < endOffset) {
                // Joins a pair with the low byte first: bytes {lo, hi} give the char (hi << 8) |
                // lo.
                char ch = (char) (((pByte[offset + 1]) << 8 & 0xff00) | (pByte[offset] & 0xff));
                offset += 2;
                sb.append(ch);
            }
        } catch (Throwable e) {
        } finally {
            System.gc();
        }
        return sb.toString();
    }

     /**
     * UTF-8 decode utility function
     */
    private static byte[] decodeUtf8(byte pSrcBytes[], int srcOffset, int nbytes) {
        // Each UTF-8 sequence becomes exactly two output bytes, low byte first, which is the order
        // decodeUtf16 expects.
        int offset = srcOffset;
        ByteArrayOutputStream bis = new ByteArrayOutputStream();        
        byte bytes[] = new byte[2];
        try {
            while (offset < srcOffset + nbytes) {
                byte b = pSrcBytes[offset];
                if (((b >>> 7) & 0x1) == 0) {
                    bytes[0] = b;
                    bytes[1] = 0;
                    offset++;
                } else if (((b >>> 5) & 0x7) == 0x6) {
                    bytes[0] = (byte) ((b << 6) | (pSrcBytes[offset + 1] & 0x3f));
                    bytes[1] = (byte) ((b >>> 2) & 0x7);
                    offset += 2; 
                } else if (((b >>> 4) & 0xf) == 0xe) {
                    bytes[0] = (byte) ((pSrcBytes[offset + 1] << 6) | (pSrcBytes[offset + 2] & 0x7f));
                    bytes[1] = (byte) ((b << 4) | ((pSrcBytes[offset + 1] >>> 2) & 0xf));
                    offset += 3;
                } else {
                    bytes[0] = (byte) ((pSrcBytes[offset + 2] << 6) | (pSrcBytes[offset + 3] & 0x3f));
                    bytes[1] = (byte) ((pSrcBytes[offset + 1] << 4) | ((pSrcBytes[offset + 2] >>> 4) & 0xf));
                    offset += 4;
                }       
                // ByteArrayOutputStream.write(byte[]) is declared to throw IOException, which is
                // why the surrounding catch exists.
                bis.write(bytes);
            }
        } catch (IOException e) {                
        } finally {
            System.gc();
        }
        return bis.toByteArray();
    }

    /**
    *   Read the long stored in the first record of the specified recordstore
    */
    public static long readLongRecord(String rmsName) {
        // Returns -1 when the store has no records or when anything fails while opening or
        // reading.
        RecordStore rs = null;
        ByteArrayInputStream bai = null;
        DataInputStream dis = null;
        long r = -1L;
        try {
            // Passing true creates the store if it does not exist, so a first call leaves an empty
            // store and returns -1.
            rs = RecordStore.openRecordStore(rmsName, true);
            if (rs.getNumRecords() > 0) {
                // Reads the record whose ID is 1 and decodes its first eight bytes as a big-endian
                // long with DataInputStream.
                byte scoreBytes[] = rs.getRecord(1);
                bai = new ByteArrayInputStream(scoreBytes);
                dis = new DataInputStream(bai);
                r = dis.readLong();    
            }
        } catch (Exception e) {
        } finally {				
            try {
                if (bai != null) {
                    bai.close();
                }
                if (dis != null) {
                    dis.close();	
                }
                // If opening failed, rs is still null here, and the inner catch absorbs the
                // resulting exception.
                rs.closeRecordStore();			
            } catch (Exception ee) {
            }
            System.gc();
        }
        return r;		
    }

    final void deleteRecordStore(String rmsName) {
        try {				
            // Does that record store exist ?
            boolean exists = false;
            // listRecordStores returns null when the MIDlet has no stores, hence the null check
            // before the loop.
            String[] names = RecordStore.listRecordStores();
            if (names != null) {
                for (byte i = 0; i < names.length; i++){
                    if (names[i].equals(rmsName)) {
                            exists = true;
                            break;
                    }
                }				
            }
            if (exists) {
                RecordStore.deleteRecordStore(rmsName);
            }
        } catch (Exception e) {
            // Doesn't matter
        }
    }

    /**
     * Returns field number part, counting from 1, of a string split on '|', or null when there are
     * fewer fields. Example: "a|b|c" with part 2 first finds j = 1 and moves i to 2, then finds j
     * = 3 and returns "b". Empty fields come back as "".
     */
    public static String getPart(String s, int part) {
        if (s == null)	{
            return null;
        }    
        int i = 0;
        int j = 0;
        int tries = 0;
        do {						
            if ((j = s.indexOf("|", i)) < 0) {
                j = s.length();	    
            }
            if (++tries == part) {
                return s.substring(i, j);	
            } else if ((tries < part) && (i = j + 1) > s.length()) {
                return null;
            }
        } while (true);				
    }

    /**
     * Counts the separators and adds one: "a|b" gives 2, "|" gives 2, and null or "" gives 0.
     */
    public static int countParts(String s) {
        if (s == null || s.length() <= 0)	{
            return 0;
        }
        int n = 0;
        int i = 0;	
        while (i < s.length() && (i = s.indexOf("|", i)) != -1) {
            i++;						
            n++;
        }				
        return n + 1;
    }
}
