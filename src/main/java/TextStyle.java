/*
 * Holds the shared small plain font with its measured sizes, and maps one-character colour codes
 * to RGB values.
 */
import javax.microedition.lcdui.Font;

public final class TextStyle
{
	static
	{
		int[] palette = { 0x63B873, 0xE6A323, 0xEB583E };
	}

	public static final Font	font		= Font.getFont(0, Font.STYLE_PLAIN, 8);

	public static final byte	fontHeight	= (byte) font.getHeight();

	/**
	 * Measured on a full-width CJK character.
	 */
	public static final byte	charWidth	= (byte) font.charWidth('我');

	public static final byte	halfHeight	= (byte) (TextStyle.fontHeight >> 1);

	/**
	 * Codes '0' to '7' pick fixed colours, and 'd' or any other code returns fallback. For
	 * example, colorOf('1', x) gives 0xFF0000.
	 */
	public static final int colorOf(final char code, int fallback)
	{
		switch (code)
		{
			case 'd':
				return fallback;
			case '0':
				return 0xFFFFFF;
			case '1':
				return 0xFF0000;
			case '2':
				return 0xFFFF00;
			case '3':
				return 0x10FE6A;
			case '4':
				return 0xB2AFFA;
			case '5':
				return 0x00FF00;
			case '6':
				return 0xC87AFF;
			case '7':
				return 0xFFE719;
			default:
		}
		return fallback;
	}
}
