package com.renvetro.kmc.tools;

/**
 * Unicode to code page 437, for the short names written to the DAP database.
 */
public class Cp437 {

	/* the characters of code page 437 bytes 0x80..0xFF, in byte order */
	private static final String UPPER_HALF =
			"ÇüéâäàåçêëèïîìÄÅÉæÆôöòûùÿÖÜ¢£¥₧ƒáíóúñÑªº¿⌐¬½¼¡«»░▒▓│┤╡╢╖╕╣║╗╝╜╛┐└┴┬├─┼╞╟╚╔╩╦╠═╬╧╨╤╥╙╘╒╓╫╪┘┌█▄▌▐▀αßΓπΣσµτΦΘΩδ∞φε∩≡±≥≤⌠⌡÷≈°∙·√ⁿ²■\u00A0";

	/**
	 * @param high -> upper byte of the UTF-16 unit
	 * @param low -> lower byte of the UTF-16 unit
	 * @return the code page 437 byte, '_' for a character that it lacks
	 */
	public static byte lookup(byte high, byte low) {
		char c = (char) (((high & 0xFF) << 8) | (low & 0xFF));
		if (c < 0x80) {
			return (byte) c;
		}
		int index = UPPER_HALF.indexOf(c);
		return (index < 0) ? (byte) '_' : (byte) (0x80 + index);
	}
}
