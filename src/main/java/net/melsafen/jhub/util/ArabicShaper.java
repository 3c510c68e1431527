package net.melsafen.jhub.util;

import java.util.Hashtable;
import java.util.Vector;

public class ArabicShaper {
	public static Hashtable<Character, char[]> charForms;
	public static char[][] shaddaCombos;
	public static char[] shaddaGlyphs;
	public static Vector<Character> diacriticChars;
	static {
		charForms = new Hashtable<Character, char[]>();
		charForms.put(new Character((char) 1569), new char[] { '\ufe80', '\ufe80', '\ufe80', '\ufe80', 0, 0 });
		charForms.put(new Character((char) 1570), new char[] { '\ufe81', '\ufe82', '\ufe82', '\ufe81', 0, 1 });
		charForms.put(new Character((char) 1571), new char[] { '\ufe83', '\ufe84', '\ufe84', '\ufe83', 0, 1 });
		charForms.put(new Character((char) 1572), new char[] { '\ufe85', '\ufe86', '\ufe86', '\ufe85', 0, 1 });
		charForms.put(new Character((char) 1573), new char[] { '\ufe87', '\ufe88', '\ufe88', '\ufe87', 0, 1 });
		charForms.put(new Character((char) 1574), new char[] { '\ufe89', '\ufe8a', '\ufe8c', '\ufe8b', 1, 1 });
		charForms.put(new Character((char) 1575), new char[] { '\ufe8d', '\ufe8e', '\ufe8e', '\ufe8d', 0, 1 });
		charForms.put(new Character((char) 1576), new char[] { '\ufe8f', '\ufe90', '\ufe92', '\ufe91', 1, 1 });
		charForms.put(new Character((char) 1577), new char[] { '\ufe93', '\ufe94', '\ufe94', '\ufe93', 0, 1 });
		charForms.put(new Character((char) 1662), new char[] { '\ufb56', '\ufb57', '\ufb59', '\ufb58', 1, 1 });
		charForms.put(new Character((char) 1578), new char[] { '\ufe95', '\ufe96', '\ufe98', '\ufe97', 1, 1 });
		charForms.put(new Character((char) 1579), new char[] { '\ufe99', '\ufe9a', '\ufe9c', '\ufe9b', 1, 1 });
		charForms.put(new Character((char) 1580), new char[] { '\ufe9d', '\ufe9e', '\ufea0', '\ufe9f', 1, 1 });
		charForms.put(new Character((char) 1670), new char[] { '\ufb7a', '\ufb7b', '\ufb7d', '\ufb7c', 1, 1 });
		charForms.put(new Character((char) 1581), new char[] { '\ufea1', '\ufea2', '\ufea4', '\ufea3', 1, 1 });
		charForms.put(new Character((char) 1582), new char[] { '\ufea5', '\ufea6', '\ufea8', '\ufea7', 1, 1 });
		charForms.put(new Character((char) 1583), new char[] { '\ufea9', '\ufeaa', '\ufeaa', '\ufea9', 0, 1 });
		charForms.put(new Character((char) 1584), new char[] { '\ufeab', '\ufeac', '\ufeac', '\ufeab', 0, 1 });
		charForms.put(new Character((char) 1585), new char[] { '\ufead', '\ufeae', '\ufeae', '\ufead', 0, 1 });
		charForms.put(new Character((char) 1586), new char[] { '\ufeaf', '\ufeb0', '\ufeb0', '\ufeaf', 0, 1 });
		charForms.put(new Character((char) 1688), new char[] { '\ufb8a', '\ufb8b', '\ufb8b', '\ufb8a', 0, 1 });
		charForms.put(new Character((char) 1587), new char[] { '\ufeb1', '\ufeb2', '\ufeb4', '\ufeb3', 1, 1 });
		charForms.put(new Character((char) 1588), new char[] { '\ufeb5', '\ufeb6', '\ufeb8', '\ufeb7', 1, 1 });
		charForms.put(new Character((char) 1589), new char[] { '\ufeb9', '\ufeba', '\ufebc', '\ufebb', 1, 1 });
		charForms.put(new Character((char) 1590), new char[] { '\ufebd', '\ufebe', '\ufec0', '\ufebf', 1, 1 });
		charForms.put(new Character((char) 1591), new char[] { '\ufec1', '\ufec2', '\ufec4', '\ufec3', 1, 1 });
		charForms.put(new Character((char) 1592), new char[] { '\ufec5', '\ufec6', '\ufec8', '\ufec7', 1, 1 });
		charForms.put(new Character((char) 1593), new char[] { '\ufec9', '\ufeca', '\ufecc', '\ufecb', 1, 1 });
		charForms.put(new Character((char) 1594), new char[] { '\ufecd', '\ufece', '\ufed0', '\ufecf', 1, 1 });
		charForms.put(new Character((char) 1601), new char[] { '\ufed1', '\ufed2', '\ufed4', '\ufed3', 1, 1 });
		charForms.put(new Character((char) 1602), new char[] { '\ufed5', '\ufed6', '\ufed8', '\ufed7', 1, 1 });
		charForms.put(new Character((char) 1603), new char[] { '\ufed9', '\ufeda', '\ufedc', '\ufedb', 1, 1 });
		charForms.put(new Character((char) 1705), new char[] { '\ufb8e', '\ufb8f', '\ufb91', '\ufb90', 1, 1 });
		charForms.put(new Character((char) 1711), new char[] { '\ufb92', '\ufb93', '\ufb95', '\ufb94', 1, 1 });
		charForms.put(new Character((char) 1604), new char[] { '\ufedd', '\ufede', '\ufee0', '\ufedf', 1, 1 });
		charForms.put(new Character((char) 1605), new char[] { '\ufee1', '\ufee2', '\ufee4', '\ufee3', 1, 1 });
		charForms.put(new Character((char) 1606), new char[] { '\ufee5', '\ufee6', '\ufee8', '\ufee7', 1, 1 });
		charForms.put(new Character((char) 1608), new char[] { '\ufeed', '\ufeee', '\ufeee', '\ufeed', 0, 1 });
		charForms.put(new Character((char) 1607), new char[] { '\ufee9', '\ufeea', '\ufeec', '\ufeeb', 1, 1 });
		charForms.put(new Character((char) 1609), new char[] { '\ufeef', '\ufef0', '\ufef0', '\ufeef', 0, 1 });
		charForms.put(new Character((char) 1740), new char[] { '\ufbfc', '\ufbfd', '\ufbff', '\ufbfe', 1, 1 });
		charForms.put(new Character((char) 1610), new char[] { '\ufef1', '\ufef2', '\ufef4', '\ufef3', 1, 1 });
		charForms.put(new Character((char) 32), new char[] { '\u0020', '\u0020', '\u0020', '\u0020', 0, 0 });
		charForms.put(new Character((char) 160), new char[] { '\u00a0', '\u00a0', '\u00a0', '\u00a0', 0, 0 });
		charForms.put(new Character((char) 1548), new char[] { '\u060c', '\u060c', '\u060c', '\u060c', 0, 0 });
		charForms.put(new Character((char) 1600), new char[] { '\u0640', '\u0640', '\u0640', '\u0640', 1, 1 });
		charForms.put(new Character((char) 1567), new char[] { '\u061f', '\u061f', '\u061f', '\u061f', 0, 0 });
		charForms.put(new Character((char) 33), new char[] { '\u0021', '\u0021', '\u0021', '\u0021', 0, 0 });
		charForms.put(new Character((char) 40), new char[] { '\u0028', '\u0028', '\u0028', '\u0028', 0, 0 });
		charForms.put(new Character((char) 41), new char[] { '\u0029', '\u0029', '\u0029', '\u0029', 0, 0 });
		charForms.put(new Character((char) 64831), new char[] { '\ufd3f', '\ufd3f', '\ufd3f', '\ufd3f', 0, 0 });
		charForms.put(new Character((char) 64830), new char[] { '\ufd3e', '\ufd3e', '\ufd3e', '\ufd3e', 0, 0 });
		charForms.put(new Character((char) 34), new char[] { '\u0022', '\u0022', '\u0022', '\u0022', 0, 0 });
		charForms.put(new Character((char) 46), new char[] { '\u002e', '\u002e', '\u002e', '\u002e', 0, 0 });
		charForms.put(new Character((char) 47), new char[] { '\u002f', '\u002f', '\u002f', '\u002f', 0, 0 });
		charForms.put(new Character((char) 58), new char[] { '\u003a', '\u003a', '\u003a', '\u003a', 0, 0 });
		charForms.put(new Character((char) 34), new char[] { '\u0022', '\u0022', '\u0022', '\u0022', 0, 0 });
		charForms.put(new Character((char) 171), new char[] { '\u00ab', '\u00ab', '\u00ab', '\u00ab', 0, 0 });
		charForms.put(new Character((char) 187), new char[] { '\u00bb', '\u00bb', '\u00bb', '\u00bb', 0, 0 });
		charForms.put(new Character((char) 8204), new char[] { '\u200c', '\u200c', '\u200c', '\u200c', 0, 0 });
		shaddaCombos = new char[6][];
		shaddaGlyphs = new char[6];
		shaddaCombos[0] = new char[] { '\u0651', '\u064b' };
		shaddaGlyphs[0] = (char) 59434;
		shaddaCombos[1] = new char[] { '\u0651', '\u064c' };
		shaddaGlyphs[1] = (char) 64606;
		shaddaCombos[2] = new char[] { '\u0651', '\u064d' };
		shaddaGlyphs[2] = (char) 64607;
		shaddaCombos[3] = new char[] { '\u0651', '\u064e' };
		shaddaGlyphs[3] = (char) 64608;
		shaddaCombos[4] = new char[] { '\u0651', '\u064f' };
		shaddaGlyphs[4] = (char) 64609;
		shaddaCombos[5] = new char[] { '\u0651', '\u0650' };
		shaddaGlyphs[5] = (char) 64610;
		diacriticChars = new Vector<Character>();
		diacriticChars.addElement(new Character((char) 1611));
		diacriticChars.addElement(new Character((char) 1612));
		diacriticChars.addElement(new Character((char) 1613));
		diacriticChars.addElement(new Character((char) 1614));
		diacriticChars.addElement(new Character((char) 1615));
		diacriticChars.addElement(new Character((char) 1616));
		diacriticChars.addElement(new Character((char) 1617));
		diacriticChars.addElement(new Character((char) 1618));
		diacriticChars.addElement(new Character((char) 64606));
		diacriticChars.addElement(new Character((char) 64607));
		diacriticChars.addElement(new Character((char) 64608));
		diacriticChars.addElement(new Character((char) 64609));
		diacriticChars.addElement(new Character((char) 64610));
		diacriticChars.addElement(new Character((char) 59434));
	}

	// Replaces pairs of presentation forms with their ligature glyph, then reverses the result.
	private static String applyLigatures(String in) {
		int a;
		char[] charsIn = in.toCharArray();
		char[] charsOut = new char[charsIn.length];
		int i = 0;
		int j = 0;
		while (i < charsIn.length - 1) {
			switch (charsIn[i]) {
			case '\ufe91':
				switch (charsIn[i + 1]) {
				case '\ufea0':
					a = 64668;
					break;
				case '\ufea4':
					a = 64669;
					break;
				case '\ufea8':
					a = 64670;
					break;
				case '\ufee2':
					a = 64520;
					break;
				case '\ufee4':
					a = 64671;
					break;
				case '\ufef0':
					a = 64521;
					break;
				case '\ufef2':
					a = 64522;
					break;
				default:
					a = 0;
				}
				break;
			case '\ufe92':
				switch (charsIn[i + 1]) {
				case '\ufeae':
					a = 64618;
					break;
				case '\ufee6':
					a = 64621;
					break;
				case '\ufef0':
					a = 64622;
					break;
				case '\ufef2':
					a = 64623;
					break;
				default:
					a = 0;
				}
				break;
			case '\ufe97':
				switch (charsIn[i + 1]) {
				case '\ufea0':
					a = 64673;
					break;
				case '\ufea4':
					a = 64674;
					break;
				case '\ufea8':
					a = 64675;
					break;
				case '\ufee2':
					a = 64526;
					break;
				case '\ufee4':
					a = 64676;
					break;
				case '\ufef2':
					a = 64528;
					break;
				default:
					a = 0;
				}
				break;
			case '\ufe98':
				switch (charsIn[i + 1]) {
				case '\ufeae':
					a = 64624;
					break;
				case '\ufee6':
					a = 64627;
					break;
				case '\ufef0':
					a = 64628;
					break;
				case '\ufef2':
					a = 64629;
					break;
				default:
					a = 0;
				}
				break;
			case '\ufe9b':
				switch (charsIn[i + 1]) {
				case '\ufee2':
					a = 64530;
					break;
				case '\ufee4':
					a = 64678;
					break;
				default:
					a = 0;
				}
				break;
			case '\ufe9f':
				if (charsIn[i + 1] == '\ufee4') {
					a = 64680;
				} else {
					a = 0;
				}
				break;
			case '\ufea3':
				if (charsIn[i + 1] == '\ufee4') {
					a = 64682;
				} else {
					a = 0;
				}
				break;
			case '\ufea7':
				if (charsIn[i + 1] == '\ufee4') {
					a = 64684;
				} else {
					a = 0;
				}
				break;
			case '\ufeb3':
				if (charsIn[i + 1] == '\ufee4') {
					a = 64688;
				} else {
					a = 0;
				}
				break;
			case '\ufeb7':
				if (charsIn[i + 1] == '\ufee4') {
					a = 64816;
				} else {
					a = 0;
				}
				break;
			case '\ufed3':
				switch (charsIn[i + 1]) {
				case '\ufef0':
					a = 64561;
					break;
				case '\ufef2':
					a = 64562;
					break;
				default:
					a = 0;
				}
				break;
			case '\ufedf':
				switch (charsIn[i + 1]) {
				case '\ufe82':
					a = 65269;
					break;
				case '\ufe84':
					a = 65271;
					break;
				case '\ufe88':
					a = 65273;
					break;
				case '\ufe8e':
					a = 65275;
					break;
				case '\ufe9e':
					a = 64575;
					break;
				case '\ufea0':
					a = 64713;
					break;
				case '\ufea2':
					a = 64576;
					break;
				case '\ufea4':
					a = 64714;
					break;
				case '\ufea6':
					a = 64577;
					break;
				case '\ufea8':
					a = 64715;
					break;
				case '\ufee2':
					a = 64578;
					break;
				case '\ufee4':
					a = 64716;
					break;
				case '\ufeec':
					a = 64717;
					break;
				case '\ufef0':
					a = 64579;
					break;
				case '\ufef2':
					a = 64580;
					break;
				default:
					a = 0;
				}
				break;
			case '\ufee0':
				switch (charsIn[i + 1]) {
				case '\ufe82':
					a = 65270;
					break;
				case '\ufe84':
					a = 65272;
					break;
				case '\ufe88':
					a = 65274;
					break;
				case '\ufe8e':
					a = 65276;
					break;
				default:
					a = 0;
				}
				break;
			case '\ufee3':
				switch (charsIn[i + 1]) {
				case '\ufea0':
					a = 64718;
					break;
				case '\ufea4':
					a = 64719;
					break;
				case '\ufea8':
					a = 64720;
					break;
				case '\ufee4':
					a = 64721;
					break;
				default:
					a = 0;
				}
				break;
			case '\ufee7':
				switch (charsIn[i + 1]) {
				case '\ufea0':
					a = 64722;
					break;
				case '\ufea4':
					a = 64723;
					break;
				case '\ufea8':
					a = 64724;
					break;
				case '\ufee2':
					a = 64590;
					break;
				case '\ufee4':
					a = 64725;
					break;
				case '\ufef0':
					a = 64591;
					break;
				case '\ufef2':
					a = 64592;
					break;
				default:
					a = 0;
				}
				break;
			case '\ufee8':
				switch (charsIn[i + 1]) {
				case '\ufef0':
					a = 64654;
					break;
				case '\ufef2':
					a = 64655;
					break;
				default:
					a = 0;
				}
				break;
			case '\ufeeb':
				if (charsIn[i + 1] == '\ufee4') {
					a = 64728;
				} else {
					a = 0;
				}
				break;
			case '\ufef3':
				switch (charsIn[i + 1]) {
				case '\ufea0':
					a = 64730;
					break;
				case '\ufea4':
					a = 64731;
					break;
				case '\ufea8':
					a = 64732;
					break;
				case '\ufee2':
					a = 64600;
					break;
				case '\ufee4':
					a = 64733;
					break;
				case '\ufef0':
					a = 64601;
					break;
				default:
					a = 0;
				}
				break;
			case '\ufef4':
				switch (charsIn[i + 1]) {
				case '\ufeae':
					a = 64657;
					break;
				case '\ufee6':
					a = 64660;
					break;
				case '\ufef0':
					a = 64661;
					break;
				default:
					a = 0;
				}
				break;
			default:
				a = 0;
			}
			if (a != 0) {
				charsOut[j++] = (char) a;
				i += 2;
			} else {
				charsOut[j++] = charsIn[i++];
			}
		}
		if (i < charsIn.length) {
			charsOut[j++] = charsIn[i];
		}
		return new StringBuffer(new String(charsOut, 0, j)).reverse().toString();
	}

	public static String shape(String ar, boolean isReadable) {
		StringBuffer ret = new StringBuffer();
		char prevChar = 0;
		char[] o = combineShaddas(ar).toCharArray();
		char[] cForms = null;
		char[] nForms = null;
		// set when nForms was looked up past a diacritic and must not be reused for the diacritic itself
		boolean nFormsSet = false;
		for (int a = 0; a < o.length; a++) {
			if (nForms != null && !nFormsSet) {
				cForms = nForms;
			} else {
				cForms = charForms.get(new Character(o[a]));
				nFormsSet = false;
			}
			if (cForms != null) {
				if (o.length > a + 1) {
					nForms = charForms.get(new Character(o[a + 1]));
					if ((nForms == null) && (diacriticChars.contains(new Character(o[a + 1])))) {
						if (o.length > a + 2) {
							nForms = charForms.get(new Character(o[a + 2]));
							nFormsSet = true;
						}
					}
				}
				try {
					if (prevChar == 1) {
						ret.append((o.length == a + 1) || (nForms[5] == 0) ? cForms[1] : cForms[2]);
					} else {
						ret.append((o.length == a + 1) || (nForms[5] == 0) ? cForms[0] : cForms[3]);
					}
				} catch (Exception e) {
					ret.append(cForms[(prevChar == 1 ? 1 : 0)]);
				}
				prevChar = cForms[4];
			} else {
				ret.append(o[a]);
				nForms = null;
				if (!diacriticChars.contains(new Character(o[a])))
					prevChar = 0;
			}
		}
		if (isReadable) {
			return applyLigatures(ret.toString());
		} else {
			return ret.reverse().toString();
		}
	}

	private static String combineShaddas(String in) {
		char[] charsIn = in.toCharArray();
		char[] charsOut = new char[charsIn.length];
		int i = 0;
		int j = 0;
		while (i < charsIn.length - 1) {
			int a;
			for (a = 0; a < shaddaCombos.length; a++) {
				if ((shaddaCombos[a][0] == charsIn[i]) && (shaddaCombos[a][1] == charsIn[i + 1])) {
					break;
				}
			}
			if (a < shaddaCombos.length) {
				charsOut[j++] = shaddaGlyphs[a];
				i += 2;
			} else {
				charsOut[j++] = charsIn[i++];
			}
		}
		if (i < charsIn.length) {
			charsOut[j++] = charsIn[i];
		}
		return new String(charsOut, 0, j);
	}

	public static String shapeReversed(String ar) {
		return shape(ar, false);
	}
}
