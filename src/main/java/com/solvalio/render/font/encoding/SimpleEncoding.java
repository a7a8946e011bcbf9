package com.solvalio.render.font.encoding;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;

import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The encoding of a simple font: for each one-byte code a glyph name and the Unicode character it
 * stands for. Built from a base encoding (Standard, WinAnsi, MacRoman, or the built-in ones of
 * Symbol and ZapfDingbats) and the font's Differences.
 */
public class SimpleEncoding implements Encoding {
	/** WinAnsiEncoding glyph names for codes 32 to 255; "." marks an unused code. */
	private static final String WIN_NAMES = "space exclam quotedbl numbersign dollar percent ampersand " //$NON-NLS-1$
			+ "quotesingle parenleft parenright asterisk plus comma hyphen period slash zero one two three four " //$NON-NLS-1$
			+ "five six seven eight nine colon semicolon less equal greater question at A B C D E F G H I J K L M " //$NON-NLS-1$
			+ "N O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore grave a b c d e " //$NON-NLS-1$
			+ "f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde . Euro . " //$NON-NLS-1$
			+ "quotesinglbase florin quotedblbase ellipsis dagger daggerdbl circumflex perthousand Scaron " //$NON-NLS-1$
			+ "guilsinglleft OE . Zcaron . . quoteleft quoteright quotedblleft quotedblright bullet endash emdash " //$NON-NLS-1$
			+ "tilde trademark scaron guilsinglright oe . zcaron Ydieresis space exclamdown cent sterling currency " //$NON-NLS-1$
			+ "yen brokenbar section dieresis copyright ordfeminine guillemotleft logicalnot hyphen registered " //$NON-NLS-1$
			+ "macron degree plusminus twosuperior threesuperior acute mu paragraph periodcentered cedilla " //$NON-NLS-1$
			+ "onesuperior ordmasculine guillemotright onequarter onehalf threequarters questiondown Agrave Aacute " //$NON-NLS-1$
			+ "Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute Ecircumflex Edieresis Igrave Iacute " //$NON-NLS-1$
			+ "Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex Otilde Odieresis multiply Oslash Ugrave " //$NON-NLS-1$
			+ "Uacute Ucircumflex Udieresis Yacute Thorn germandbls agrave aacute acircumflex atilde adieresis " //$NON-NLS-1$
			+ "aring ae ccedilla egrave eacute ecircumflex edieresis igrave iacute icircumflex idieresis eth ntilde " //$NON-NLS-1$
			+ "ograve oacute ocircumflex otilde odieresis divide oslash ugrave uacute ucircumflex udieresis yacute " //$NON-NLS-1$
			+ "thorn ydieresis"; //$NON-NLS-1$

	/** Where StandardEncoding differs from WinAnsi below 128, and its codes from 161 up. */
	private static final String STANDARD_CODES = "39 quoteright 96 quoteleft 161 exclamdown 162 cent 163 sterling " //$NON-NLS-1$
			+ "164 fraction 165 yen 166 florin 167 section 168 currency 169 quotesingle 170 quotedblleft " //$NON-NLS-1$
			+ "171 guillemotleft 172 guilsinglleft 173 guilsinglright 174 fi 175 fl 177 endash 178 dagger " //$NON-NLS-1$
			+ "179 daggerdbl 180 periodcentered 182 paragraph 183 bullet 184 quotesinglbase 185 quotedblbase " //$NON-NLS-1$
			+ "186 quotedblright 187 guillemotright 188 ellipsis 189 perthousand 191 questiondown 193 grave " //$NON-NLS-1$
			+ "194 acute 195 circumflex 196 tilde 197 macron 198 breve 199 dotaccent 200 dieresis 202 ring " //$NON-NLS-1$
			+ "203 cedilla 205 hungarumlaut 206 ogonek 207 caron 208 emdash 225 AE 227 ordfeminine 232 Lslash " //$NON-NLS-1$
			+ "233 Oslash 234 OE 235 ordmasculine 241 ae 245 dotlessi 248 lslash 249 oslash 250 oe 251 germandbls"; //$NON-NLS-1$

	/** Glyph names outside WinAnsi, with their Unicode values. */
	private static final String EXTRA_NAMES = "fraction 2044 fi FB01 fl FB02 dotlessi 0131 Lslash 0141 lslash 0142 " //$NON-NLS-1$
			+ "breve 02D8 dotaccent 02D9 ring 02DA hungarumlaut 02DD ogonek 02DB caron 02C7 minus 2212 nbspace 00A0 " //$NON-NLS-1$
			+ "sfthyphen 00AD ff FB00 ffi FB03 ffl FB04"; //$NON-NLS-1$

	/** The Symbol font's characters for codes 32 to 254. */
	private static final String SYMBOL = " !\u2200#\u2203%&\u220B()\u2217+,\u2212./0123456789:;<=>?\u2245"
			+ "\u0391\u0392\u03A7\u0394\u0395\u03A6\u0393\u0397\u0399\u03D1\u039A\u039B\u039C\u039D\u039F\u03A0"
			+ "\u0398\u03A1\u03A3\u03A4\u03A5\u03C2\u03A9\u039E\u03A8\u0396[\u2234]\u22A5_\uF8E5"
			+ "\u03B1\u03B2\u03C7\u03B4\u03B5\u03C6\u03B3\u03B7\u03B9\u03D5\u03BA\u03BB\u03BC\u03BD\u03BF\u03C0"
			+ "\u03B8\u03C1\u03C3\u03C4\u03C5\u03D6\u03C9\u03BE\u03C8\u03B6{|}\u223C\u0000"
			+ "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
			+ "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
			+ "\u20AC\u03D2\u2032\u2264\u2044\u221E\u0192\u2663\u2666\u2665\u2660\u2194\u2190\u2191\u2192\u2193"
			+ "\u00B0\u00B1\u2033\u2265\u00D7\u221D\u2202\u2022\u00F7\u2260\u2261\u2248\u2026\u23D0\u23AF\u21B5"
			+ "\u2135\u2111\u211C\u2118\u2297\u2295\u2205\u2229\u222A\u2283\u2287\u2284\u2282\u2286\u2208\u2209"
			+ "\u2220\u2207\u00AE\u00A9\u2122\u220F\u221A\u22C5\u00AC\u2227\u2228\u21D4\u21D0\u21D1\u21D2\u21D3"
			+ "\u25CA\u2329\u00AE\u00A9\u2122\u2211\u239B\u239C\u239D\u23A1\u23A2\u23A3\u23A7\u23A8\u23A9\u23AA"
			+ "\u0000\u232A\u222B\u2320\u23AE\u2321\u239E\u239F\u23A0\u23A4\u23A5\u23A6\u23AB\u23AC\u23AD";

	private static Hashtable unicodeByName;

	private String[] names = new String[256];
	private char[] unicode = new char[256];

	/**
	 * The base encoding of that name: WinAnsiEncoding, MacRomanEncoding, Symbol, ZapfDingbats,
	 * and StandardEncoding for any other.
	 */
	public SimpleEncoding(String base) {
		if ("Symbol".equals(base)) { //$NON-NLS-1$
			for (int i = 32; i < 255; i++)
				unicode[i] = SYMBOL.charAt(i - 32);
		} else if ("ZapfDingbats".equals(base)) { //$NON-NLS-1$
			// The Dingbats block follows this font's order, with a few characters placed elsewhere.
			for (int i = 33; i < 255; i++)
				unicode[i] = (char) (i < 127 ? 0x2700 + i - 32 : i > 160 ? 0x2760 + i - 160 : 0);
			unicode[32] = ' ';
			unicode[0x48] = '\u2605';
			unicode[0x6C] = '\u25CF';
			unicode[0x6E] = '\u25A0';
			unicode[0x73] = '\u25B2';
			unicode[0x74] = '\u25BC';
			unicode[0x75] = '\u25C6';
			for (int i = 0; i < 4; i++)
				unicode[0xA8 + i] = "\u2663\u2666\u2665\u2660".charAt(i); //$NON-NLS-1$
			for (int i = 0; i < 10; i++)
				unicode[0xAC + i] = (char) (0x2460 + i);
		} else if ("WinAnsiEncoding".equals(base) || "MacRomanEncoding".equals(base)) { //$NON-NLS-1$ //$NON-NLS-2$
			String charset = base.startsWith("Win") ? "windows-1252" : "x-MacRoman"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			byte[] codes = new byte[256];
			for (int i = 0; i < 256; i++)
				codes[i] = (byte) i;
			String s = new String(codes, Charset.forName(charset));
			for (int i = 32; i < 256; i++)
				unicode[i] = s.charAt(i) == '\uFFFD' ? 0 : s.charAt(i);
			if (base.startsWith("Win")) //$NON-NLS-1$
				names = winNames();
		} else {
			String[] win = winNames();
			System.arraycopy(win, 32, names, 32, 95);
			StringTokenizer st = new StringTokenizer(STANDARD_CODES);
			while (st.hasMoreTokens()) {
				int code = Integer.parseInt(st.nextToken());
				names[code] = st.nextToken();
			}
			for (int i = 32; i < 256; i++)
				unicode[i] = toUnicode(names[i]);
		}
	}

	private static String[] winNames() {
		String[] names = new String[256];
		StringTokenizer st = new StringTokenizer(WIN_NAMES);
		for (int i = 32; st.hasMoreTokens(); i++) {
			String name = st.nextToken();
			names[i] = name.equals(".") ? null : name; //$NON-NLS-1$
		}
		return names;
	}

	/**
	 * Applies a Differences array: a code, then the names of that code and the ones after it.
	 */
	public void applyDifferences(PdfArray differences) throws PdfException {
		int code = 0;
		for (int i = 0; i < differences.size(); i++) {
			PdfObject o = differences.get(i);
			if (o instanceof PdfNumber)
				code = o.intValue();
			else if (o instanceof PdfName && code < 256) {
				names[code] = ((PdfName) o).getName();
				unicode[code] = toUnicode(names[code]);
				code++;
			}
		}
	}

	/**
	 * The glyph name of a code, or null.
	 */
	public String getName(int code) {
		return code < 256 ? names[code] : null;
	}

	/**
	 * The character a code stands for, or 0 when unknown.
	 */
	public char getUnicode(int code) {
		return code < 256 ? unicode[code] : 0;
	}

	/**
	 * The character of a glyph name: a WinAnsi or Standard name, uniXXXX or uXXXX; 0 when unknown.
	 */
	public static char toUnicode(String name) {
		if (name == null)
			return 0;
		synchronized (SimpleEncoding.class) {
			if (unicodeByName == null) {
				unicodeByName = new Hashtable();
				String[] win = winNames();
				for (int i = 255; i >= 32; i--) {
					if (win[i] != null) {
						String s = new String(new byte[] { (byte) i }, Charset.forName("windows-1252")); //$NON-NLS-1$
						unicodeByName.put(win[i], new Character(s.charAt(0)));
					}
				}
				StringTokenizer st = new StringTokenizer(EXTRA_NAMES);
				while (st.hasMoreTokens())
					unicodeByName.put(st.nextToken(), new Character((char) Integer.parseInt(st.nextToken(), 16)));
			}
		}
		Character c = (Character) unicodeByName.get(name);
		if (c != null)
			return c.charValue();
		try {
			if (name.startsWith("uni") && name.length() >= 7) //$NON-NLS-1$
				return (char) Integer.parseInt(name.substring(3, 7), 16);
			if (name.startsWith("u") && name.length() >= 5 && name.length() <= 7) //$NON-NLS-1$
				return (char) Integer.parseInt(name.substring(1), 16);
		} catch (NumberFormatException e) {
		}
		return 0;
	}

	/**
	 * The codes of the characters; a character the encoding lacks becomes code 0.
	 */
	public char[] encode(char[] chars) {
		char[] codes = new char[chars.length];
		for (int i = 0; i < chars.length; i++) {
			for (int code = 0; code < 256; code++) {
				if (unicode[code] == chars[i] && chars[i] != 0) {
					codes[i] = (char) code;
					break;
				}
			}
		}
		return codes;
	}

	/**
	 * One byte per character; a simple font has no vertical writing.
	 */
	public byte[] encode(String string, boolean vertical) {
		char[] codes = encode(string.toCharArray());
		byte[] bytes = new byte[codes.length];
		for (int i = 0; i < codes.length; i++)
			bytes[i] = (byte) codes[i];
		return bytes;
	}
}
