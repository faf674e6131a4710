/**
 * Builds a signed request URL from urlPrefix. It writes hash, counter and salt as a 32-character
 * hex token, mixes the token's first 16 digits into a checksum, and XORs that checksum with the
 * points total. A one-byte check value is prepended to the hex result. A separate 48-bit generator
 * supplies random numbers.
 */
public final class RequestSigner {

	public static String urlPrefix = null;
	public static int counter;
	public static int salt;
	public static long rngState = System.currentTimeMillis();
	public static long hash = 0;

	public static final String buildSignedUrl(int pointsTotal, String language) {
		char[] token = new char[32];
		int ln = 0;
		ln = writeHex(token, ln, 16, hash);
		ln = writeHex(token, ln, 8, counter);
		ln = writeHex(token, ln, 8, salt);
		String tokenStr = new String(token);
		int checksum = computeChecksum(tokenStr);
		int scoreSign = checksum ^ pointsTotal;
		// The four bytes of scoreSign are summed and negated modulo 256, so the bytes plus sign
		// add to 0 mod 256. For scoreSign 0x102, the sum is 3 and sign is 253 (0xfd).
		int sign = (scoreSign & 0xff) + ((scoreSign >> 8) & 0xff) + ((scoreSign >> 16) & 0xff) + ((scoreSign >>> 24) & 0xff);
		sign = (256 - sign) & 0xff;// checksum byte
		StringBuffer buf = new StringBuffer();
		String signHex = Integer.toHexString(sign);
		if (signHex.length() != 2) {// pad to two hex digits
			buf.append('0');
		}
		buf.append(signHex);
		buf.append(Integer.toHexString(scoreSign));
		String sig = buf.toString();
		buf = new StringBuffer();
		buf.append(urlPrefix);
		buf.append("=");
		buf.append(tokenStr);
		buf.append("&l=");
		buf.append(language);
		buf.append("&s=");
		buf.append(sig);
		return buf.toString();
	}

	private static int computeChecksum(String token) {
		long value = 0;
		for (int i = 0; i < token.length() && i < 16; i++) {
			int digit = "0123456789abcdef".indexOf(token.charAt(i));
			value |= digit & 0x0f;
			value <<= 4;
		}
		int r, s, rounds;
		int a = (int) value + 19760418;
		if (0 == a) {
			a = 19760418;
		}
		r = (a * a * 3) + a;
		s = (a * a * 7) + a;
		// number of mixing rounds comes from the GID parameter of the url
		int start = urlPrefix.indexOf("GID=");
		if (start < 0) {
			rounds = 0;
		} else {
			start += 4;
			int end = urlPrefix.indexOf("&", start);
			if (end < 0) {
				end = urlPrefix.length();
			}
			rounds = Integer.parseInt(urlPrefix.substring(start, end));
		}
		for (int i = 0; i < rounds; i++) {
			a = (a * r + s);
			a >>= 4;
		}
		return a;
	}

	/**
	 * Writes nHexChars digits, most significant first, from the low 4*nHexChars bits and returns
	 * the next free position. For example, writeHex(token, 0, 8, 255) writes "000000ff" and
	 * returns 8.
	 */
	private static int writeHex(char[] token, int ln, int nHexChars, long value) {
		for (int i = nHexChars - 1; i >= 0; i--) {
			char digit = "0123456789abcdef".charAt((int) (value >>> (i << 2)) & 0x0f);
			token[ln++] = digit;
		}
		return ln;
	}

	// 48-bit linear congruential step
	private static long rnd(long s) {
		return ((s * 0x5DEECE66DL) + 0xBL) & 0x0000FFFFFFFFFFFFL;
	}

	public static final int nextRandom(int mod) {
		rngState = rnd(rngState);
		// Bits 16 to 47 of the 48-bit state are returned as an int.
		return (int) (rngState >>> 16);
	}
}
