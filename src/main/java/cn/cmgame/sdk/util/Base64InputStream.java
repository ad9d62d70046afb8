/*
 * Decodes Base64 lazily. Each read hands out bytes from a small buffer, and when the buffer is
 * empty acquire takes the next four significant characters from the wrapped stream and turns them
 * into one to three bytes. CR and LF are skipped, any other character outside the alphabet or pad
 * is an error, and a padded quad must end the input, after which the stream is marked finished.
 * available reports only bytes already decoded, not what the wrapped stream still holds.
 */
package cn.cmgame.sdk.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A <code>Base64InputStream</code> wraps another {@link InputStream} and when read from will read bytes
 * from the base input stream and decode them as Base64.
 */
public class Base64InputStream extends InputStream 
{

    private InputStream in = null;
    /**
     * Index of the next byte in decoded to hand out.
     */
    private int         position = 0;
    /**
     * Bytes of the last decoded quad; null before the first read and after the end.
     */
    private int[]       decoded;
    /**
     * Set once a padded quad or a clean end of input is seen, so read stops calling acquire.
     */
    private boolean     eof = false;

    public Base64InputStream( InputStream in )
    {
        this.in = in;
    }

    private void acquire() throws IOException 
    {
        char[] quad = new char[4];
        int quadPosition = 0;
        int b;
        while ( ( b = in.read() ) != -1 ) 
        {
            char c = (char) b;
            if ( c == '\r' || c == '\n' ) 
            {
                continue;
            }
            if ( Base64.ALPHABET.indexOf( c ) == -1 && c != Base64.PAD_CHAR ) 
            {
                throw new IOException( "Bad base64 stream" );
            }
            quad[quadPosition++] = c;
            if ( quadPosition >= 4 ) 
            {
                // Check for the right patterns
                boolean sawPad = false;
                // Once a pad is seen only pads may follow, so AB=C is rejected while AB== passes.
                for ( int i = 0; i < 4; ++i ) 
                {
                    if ( quad[i] == Base64.PAD_CHAR ) 
                    {
                        if ( !sawPad ) 
                        {
                            sawPad = true;
                        }
                    }
                    else
                    {
                        if ( sawPad ) 
                        {
                            throw new IOException( "Bad base64 stream" );
                        }
                    }
                }
                int bytes;
                if ( quad[3] == Base64.PAD_CHAR ) 
                {
                    // A padded quad must be the last thing in the stream; any further byte, even a
                    // line break, is rejected.
                    if ( in.read() != -1 ) 
                    {
                        throw new IOException( "Bad base64 stream" );
                    }
                    eof = true;
                    // Two pads leave 12 data bits, enough for one byte; one pad leaves 18 bits,
                    // enough for two.
                    if ( quad[2] == Base64.PAD_CHAR ) 
                    {
                        bytes = 1;
                    }
                    else 
                    {
                        bytes = 2;
                    }
                }
                else 
                {
                    bytes = 3;
                }
                int buffer = 0;
                for ( int q = 0; q < 4; ++q ) 
                {
                    if ( quad[q] != Base64.PAD_CHAR ) 
                    {
                        // Each character's alphabet index supplies 6 bits, placed from the top of
                        // a 24-bit value; pads contribute zero bits.
                        buffer |= Base64.ALPHABET.indexOf( quad[q] ) << ( 6 * ( 3 - q ) );
                    }
                }
                decoded = new int[bytes];
                for ( int i = 0; i < bytes; ++i ) 
                {
                    // Bytes are taken high to low: buffer 0x4D616E yields 0x4D, 0x61, 0x6E, and
                    // with bytes = 1 only 0x4D is kept.
                    decoded[i] = buffer >>> ( 8 * ( 2 - i ) ) & 0xff;
                }
                return;
            }
        }
        // Characters left over that do not fill a quad mean the input was cut short.
        if ( quadPosition != 0 ) 
        {
            throw new IOException( "Bad base64 stream" );
        }
        // An empty array tells read that the input ended with no partial quad.
        decoded = new int[0];
        eof = true;
    }

    @Override
	public int available() throws IOException 
    {
        // Only what is already buffered counts, so 0 does not mean end of stream.
        return decoded != null ? decoded.length - position : 0;
    }

    @Override
	public void close() throws IOException 
    {
        in.close();
    }

    @Override
	public int read() throws IOException 
    {
        if ( decoded == null || position == decoded.length ) 
        {
            if ( eof ) 
            {
                return -1;
            }
            acquire();
            // An empty result from acquire means no more data; resetting decoded makes available
            // report 0 as well.
            if ( decoded.length == 0 ) 
            {
                decoded = null;
                return -1;
            }
            position = 0;
        }
        // Values were masked to 0..255 in acquire, as InputStream.read requires.
        return decoded[position++];
    }
}
