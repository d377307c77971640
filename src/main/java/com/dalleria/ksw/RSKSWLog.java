/*
 * Wraps android.util.Log so that all output depends on one static switch, which is off by default
 * and set through setFLAG. The level methods forward tag and message only while it is on.
 * printStackTrace writes the exception and then one line per frame. printHex writes a title and
 * length, then dumpBytes writes a hex and text dump of sixteen bytes per line.
 */
package com.dalleria.ksw;

import android.util.Log;

import com.dalleria.crypto.KSBigInt;
import com.dalleria.crypto.KSHmacSha;

/**
 * This class is to control log.
 * 
 */
public final class RSKSWLog {
    /**
     * This sets the debug flag. If it is set, writes the log. 
     */
    private static boolean enabled = false;

    private static final String logTag = "raonlib";

    /**
     * Eagerly created; all state is static, so the instance carries none.
     */
    private static RSKSWLog instance = new RSKSWLog();

    /**
     * For 20 bytes, maxLine is 19 / 16 = 1, so two lines are written, the second holding min(16,
     * 20 - 16) = 4 bytes. For an empty array, integer division gives 0, so one line with no bytes
     * is written.
     */
    private static void dumpBytes(byte[] data) {
        if (enabled == true) {
            final int maxNibble = 16;
            // Index of the last line.
            final int maxLine = (data.length - 1) / maxNibble;
            
            Log.i(logTag, KSBigInt.decodeString(""));
            Log.i(logTag, KSHmacSha.decodeString(""));

            for (int line = 0; line <= maxLine; line++) {
                StringBuffer oneLine = new StringBuffer(maxNibble * 5 + 3);
                int lineBegin = line * maxNibble;
                int lineLength = Math.min(maxNibble, data.length - lineBegin);
                
                // Display bytes as hex numbers
                for (int i = 0; i < lineLength; i++) {
                    int offset = lineBegin + i;
					// The shift sign-extends the byte, and masking keeps only the high nibble:
					// 0xA5 gives 10, then 'a', uppercased to 'A'.
					char hi = toHexDigit((data[offset] >> 4) & 0x0F, 16);
                    char low = toHexDigit(data[offset] & 0x0F, 16);
                    oneLine.append(Character.toUpperCase(hi));
                    oneLine.append(Character.toUpperCase(low));
                    oneLine.append(':');
                }
                
                // Runs from 16 down to lineLength inclusive, so a full line gets one pad and a
                // shorter line gets 17 - lineLength pads, which aligns the text column.
                for (int i = maxNibble; i >= lineLength; i--) {
                    // Pad after the hex part of the line
                    oneLine.append(KSBigInt.decodeString(""));
                }
                
                for (int i = 0; i < lineLength; i++) {
                    int offset = lineBegin + i;
                    // Masking with 0xff maps the signed byte to a character from 0 to 255.
                    if (RSKSWLog.isUnprintable((char)(data[offset] & 0xff))) {
                    	oneLine.append('.');
                    } else {
                    	oneLine.append((char)(data[offset] & 0xff));
                    }
                }
                
                Log.i(logTag, KSHmacSha.decodeString("") + oneLine);
            }
        }
    }
    
    /**
     * Only 0x20 to 0x7E and values above 0x9F count as printable, so control codes and 0x7F to
     * 0x9F are shown as dots.
     */
    private static boolean isUnprintable(char c) {
    	return (c > 0x9f || (c > 0x1f && c < 0x7f)) ? false: true;
    }

    private static final String TAG_EMPTY = "";

    /**
     * A null tag gives an empty prefix. Output happens only while logging is enabled.
     */
    public static void printStackTrace(String tag, Exception ex) {
        if (RSKSWLog.enabled) {
        	String tagHead = (tag == null) ? TAG_EMPTY
        			: KSBigInt.decodeString("") + tag + KSHmacSha.decodeString("");
            Log.i(RSKSWLog.logTag, tagHead + KSBigInt.decodeString("") + ex.toString()
                    + KSHmacSha.decodeString("") + ex.getMessage());
            
            final StackTraceElement[] stacks = ex.getStackTrace();
            for ( StackTraceElement stack : stacks) {
            	Log.i(RSKSWLog.logTag, tagHead + KSBigInt.decodeString("")
            			+ stack.getClassName() + KSHmacSha.decodeString("") + stack.getMethodName()
            			+ KSBigInt.decodeString("") + stack.getFileName() + KSHmacSha.decodeString("")
            			+ stack.getLineNumber() + KSBigInt.decodeString(""));
            }

        }
    }
    
    public static void printStackTrace(Exception ex) {
    	printStackTrace(null, ex);
    }
    
    public static RSKSWLog getInstance() {
        return RSKSWLog.instance;
    }

    /**
     * Null data logs only the title, under a different tag. Non-null data with a null title logs
     * nothing.
     */
    public static void printHex(String title, byte[] data) {
        if (data == null) {
            if (RSKSWLog.enabled)
                Log.i(KSHmacSha.decodeString(""), KSBigInt.decodeString("") + title + KSHmacSha.decodeString(""));
            return;
        }
        
        if (RSKSWLog.enabled == true && title != null) {
            Log.i(RSKSWLog.logTag, KSBigInt.decodeString("") + title + KSHmacSha.decodeString("")
                    + data.length + KSBigInt.decodeString(""));
            dumpBytes(data);
        }
    }

    public static void v(final String msg) {
        RSKSWLog.v(RSKSWLog.logTag, msg);
    }

    public static void v(final String tag, final String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }

    public static void d(final String tag, final String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void i(final String tag, final String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void w(final String tag, final String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    public static void e(final String tag, final String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static boolean isFLAG() {
        return enabled;
    }

    /**
     * This sets the debug flag. If it is set, writes the log.
     * 
     * @param flag the debug flag to set
     */
    public static void setFLAG(final boolean flag) {
        RSKSWLog.enabled = flag;
    }

    private RSKSWLog() {
    }
    
	/**
	 * Returns a lowercase digit for a value inside the radix, for example 11 gives 'b', and
	 * character 0 otherwise; dumpBytes uppercases the result.
	 */
	private static char toHexDigit(int val, int iRadix) {
        if ((val < iRadix) && (val >= 0) && (iRadix >= 2) && (iRadix <= 36)) {
            return val < 10 ? (char) (val + 48) : (char) ((val - 10) + 97);
        }
        
        return (char) 0;
    }
}
