package cn.cmgame.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's own text encodings read back what they write. */
@RunWith(RobolectricTestRunner.class)
public class EncodingTest {

	/** The output stream breaks lines every 76 characters; the input stream reads past the breaks. */
	@Test
	public void base64StreamReadsTheLinesItsEncoderWrites() throws Exception {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		Base64InputStream in = new Base64InputStream(new ByteArrayInputStream(Base64Encoder.encode(data).getBytes()));
		byte[] read = new byte[data.length];
		for (int i = 0; i < read.length; i++)
			read[i] = (byte) in.read();
		assertEquals(-1, in.read());
		assertArrayEquals(data, read);
	}

	/** A zero base-62 digit is written as '0' and read back. */
	@Test
	public void base62WritesAndReadsZeroDigits() {
		assertEquals("10", Utils.numericToBase62("62"));
		assertEquals("7750", Utils.base62ToNumeric(Utils.numericToBase62("7750")));
	}
}
