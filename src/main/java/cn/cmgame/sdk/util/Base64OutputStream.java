/*
 * Encodes written bytes as Base64 on the fly. write packs each byte into a 24-bit buffer, and
 * every third byte triggers commit, which emits four alphabet characters. close flushes a final
 * partial group with '=' padding before closing the wrapped stream, so the output is incomplete
 * until close is called. A CRLF is inserted once a line holds lineLimit characters, 76 by default,
 * and a limit of 0 or less turns line breaking off.
 */
package cn.cmgame.sdk.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A <code>Base64OutputStream</code> is connected to another {@link OutputStream} that it will send characters to
 * after it maps the bytes to base64. The base output stream of the <code>Base64OutputStream</code> will
 * receive Base64 characters.
 */
public class Base64OutputStream extends OutputStream 
{

    private OutputStream out = null;

    /**
     * Pending bytes sit in the low 24 bits, first byte highest.
     */
    private int buffer          = 0;
    private int bufferLength    = 0;
    private int charsOnLine     = 0;
    private int lineLimit       = 0;

    public Base64OutputStream( OutputStream out )
    {
        this( out, 76 );
    }

    public Base64OutputStream( OutputStream out, int lineLimit )
    {
        this.out = out;
        this.lineLimit = lineLimit;
    }

    @Override
	public void close() throws IOException 
    {
        commit();
        out.close();
    }

    protected void commit() throws IOException 
    {
        if ( bufferLength > 0 ) 
        {
            // The break is written before the next group rather than after the last, so the output
            // never ends in CRLF.
            if ( lineLimit > 0 && charsOnLine == lineLimit ) 
            {
                out.write( "\r\n".getBytes() );
                charsOnLine = 0;
            }
            // Shifting left by 8 drops the unused top byte and >>> 26 keeps the next 6 bits;
            // shifts of 14, 20 and 26 pick the following sextets. For a single byte 0x4D the
            // buffer is 0x4D0000, only the first two characters carry data, and the last two are
            // '='.
            char one = Base64.ALPHABET.charAt( ( buffer << 8 ) >>> 26 );
            char two = Base64.ALPHABET.charAt( ( buffer << 14 ) >>> 26 );
            char three = bufferLength < 2 ? 
                            Base64.PAD_CHAR :
                                Base64.ALPHABET.charAt( ( buffer << 20 ) >>> 26 );
            char four = bufferLength < 3 ?
                            Base64.PAD_CHAR :
                                Base64.ALPHABET.charAt( ( buffer << 26 ) >>> 26 );
            out.write( one );
            out.write( two );
            out.write( three );
            out.write( four );
            charsOnLine += 4;
            bufferLength = 0;
            buffer = 0;
        }
    }

    @Override
	public void write( int b ) throws IOException 
    {
        // The first byte goes to bits 16-23, the second to 8-15 and the third to 0-7; only the low
        // 8 bits of b are used.
        buffer = ( ( b & 0xff ) << ( 16 - ( bufferLength * 8 ) ) ) | buffer;
        bufferLength += 1;
        if ( bufferLength == 3 ) 
        {
            commit();
        }
    }
}
