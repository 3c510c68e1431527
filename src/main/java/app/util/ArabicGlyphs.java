/*
 * Builds, once at class load, a static lookup table from Arabic-script character codes to the code
 * each should be read as, and separately classifies a string's writing direction by counting
 * characters above and at or below 0xFF. The table is filled entirely in the static initializer by
 * a long run of puts, mostly grouped four keys per target, with the shared target held in the
 * local c. detectDirection never consults the table, so the two parts share no state. Class
 * initialization finishes the static block before detectDirection can run.
 */
package app.util;

import java.util.Hashtable;

public class ArabicGlyphs {

    // Maps Arabic presentation forms back to their base letters
    private static Hashtable<Character, Character> formMap = new Hashtable<>();

    static {
        // The first entries map a character to itself, so a lookup of 0x0621 returns 0x0621 rather
        // than null and the character passes through unchanged; the four identical puts leave a
        // single entry.
        Character c = (char) 0x0621;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        // From here most groups send the keys of one letter's shaped forms to one base code; here
        // 0xFE81 and 0xFE82 both map to 0x0622, each written twice, which leaves two entries.
        formMap.put((char) 0xFE82, (char) 0x0622);
        formMap.put((char) 0xFE81, (char) 0x0622);
        formMap.put((char) 0xFE82, (char) 0x0622);
        formMap.put((char) 0xFE81, (char) 0x0622);
        formMap.put((char) 0xFE84, (char) 0x0623);
        formMap.put((char) 0xFE83, (char) 0x0623);
        formMap.put((char) 0xFE84, (char) 0x0623);
        formMap.put((char) 0xFE83, (char) 0x0623);
        // The local c is reassigned to each group's target so the puts below share it; groups that
        // write the target inline, as above, give the same entries.
        c = (char) 0x0624;
        formMap.put((char) 0xFE86, c);
        formMap.put((char) 0xFE85, c);
        formMap.put((char) 0xFE86, c);
        formMap.put((char) 0xFE85, c);
        c = (char) 0x0625;
        formMap.put((char) 0xFE88, c);
        formMap.put((char) 0xFE87, c);
        formMap.put((char) 0xFE88, c);
        formMap.put((char) 0xFE87, c);
        c = (char) 0x0626;
        // Letters with four distinct keys, as here 0xFE89 through 0xFE8C all mapping to 0x0626,
        // get four entries, while groups whose keys repeat, as for 0x0627 next, get only two.
        formMap.put((char) 0xFE8B, c);
        formMap.put((char) 0xFE8C, c);
        formMap.put((char) 0xFE8A, c);
        formMap.put((char) 0xFE89, c);
        c = (char) 0x0627;
        formMap.put((char) 0xFE8E, c);
        formMap.put((char) 0xFE8D, c);
        formMap.put((char) 0xFE8E, c);
        formMap.put((char) 0xFE8D, c);
        c = (char) 0x0628;
        formMap.put((char) 0xFE92, c);
        formMap.put((char) 0xFE91, c);
        formMap.put((char) 0xFE90, c);
        formMap.put((char) 0xFE8F, c);
        formMap.put((char) 0xFE94, (char) 0x0629);
        formMap.put((char) 0xFE93, (char) 0x0629);
        formMap.put((char) 0xFE93, (char) 0x0629);
        formMap.put((char) 0xFE94, (char) 0x0629);
        // Keys in the 0xFBxx range, here 0xFB56 to 0xFB59, map to codes outside 0x0621 to 0x064A,
        // such as 0x067E; the groups for 0x0686, 0x0698, 0x06A9, 0x06AF and 0x06CC below do the
        // same.
        c = (char) 0x067E;
        formMap.put((char) 0xFB56, c);
        formMap.put((char) 0xFB57, c);
        formMap.put((char) 0xFB59, c);
        formMap.put((char) 0xFB58, c);
        c = (char) 0x062A;
        formMap.put((char) 0xFE98, c);
        formMap.put((char) 0xFE97, c);
        formMap.put((char) 0xFE96, c);
        formMap.put((char) 0xFE95, c);
        c = (char) 0x062B;
        formMap.put((char) 0xFE9C, c);
        formMap.put((char) 0xFE9B, c);
        formMap.put((char) 0xFE9A, c);
        formMap.put((char) 0xFE99, c);
        c = (char) 0x062C;
        formMap.put((char) 0xFEA0, c);
        formMap.put((char) 0xFE9F, c);
        formMap.put((char) 0xFE9E, c);
        formMap.put((char) 0xFE9D, c);
        c = (char) 0x0686;
        formMap.put((char) 0xFB7D, c);
        formMap.put((char) 0xFB7C, c);
        formMap.put((char) 0xFB7B, c);
        formMap.put((char) 0xFB7A, c);
        c = (char) 0x062D;
        formMap.put((char) 0xFEA4, c);
        formMap.put((char) 0xFEA3, c);
        formMap.put((char) 0xFEA2, c);
        formMap.put((char) 0xFEA1, c);
        c = (char) 0x062E;
        formMap.put((char) 0xFEA8, c);
        formMap.put((char) 0xFEA7, c);
        formMap.put((char) 0xFEA6, c);
        formMap.put((char) 0xFEA5, c);
        // From 0x062F to 0x0632 each target has only two distinct keys, each put twice, so the
        // table holds two entries per target for these.
        formMap.put((char) 0xFEAA, (char) 0x062F);
        formMap.put((char) 0xFEA9, (char) 0x062F);
        formMap.put((char) 0xFEAA, (char) 0x062F);
        formMap.put((char) 0xFEA9, (char) 0x062F);
        formMap.put((char) 0xFEAB, (char) 0x0630);
        formMap.put((char) 0xFEAC, (char) 0x0630);
        formMap.put((char) 0xFEAC, (char) 0x0630);
        formMap.put((char) 0xFEAB, (char) 0x0630);
        formMap.put((char) 0xFEAD, (char) 0x0631);
        formMap.put((char) 0xFEAE, (char) 0x0631);
        formMap.put((char) 0xFEAE, (char) 0x0631);
        formMap.put((char) 0xFEAD, (char) 0x0631);
        formMap.put((char) 0xFEAF, (char) 0x0632);
        formMap.put((char) 0xFEB0, (char) 0x0632);
        formMap.put((char) 0xFEB0, (char) 0x0632);
        formMap.put((char) 0xFEAF, (char) 0x0632);
        c = (char) 0x0698;
        formMap.put((char) 0xFB8A, c);
        formMap.put((char) 0xFB8B, c);
        formMap.put((char) 0xFB8B, c);
        formMap.put((char) 0xFB8A, c);
        c = (char) 0x0633;
        formMap.put((char) 0xFEB4, c);
        formMap.put((char) 0xFEB3, c);
        formMap.put((char) 0xFEB2, c);
        formMap.put((char) 0xFEB1, c);
        c = (char) 0x0634;
        formMap.put((char) 0xFEB8, c);
        formMap.put((char) 0xFEB7, c);
        formMap.put((char) 0xFEB6, c);
        formMap.put((char) 0xFEB5, c);
        c = (char) 0x0635;
        formMap.put((char) 0xFEBC, c);
        formMap.put((char) 0xFEBB, c);
        formMap.put((char) 0xFEBA, c);
        formMap.put((char) 0xFEB9, c);
        c = (char) 0x0636;
        formMap.put((char) 0xFEC0, c);
        formMap.put((char) 0xFEBF, c);
        formMap.put((char) 0xFEBE, c);
        formMap.put((char) 0xFEBD, c);
        c = (char) 0x0637;
        formMap.put((char) 0xFEC4, c);
        formMap.put((char) 0xFEC3, c);
        formMap.put((char) 0xFEC2, c);
        formMap.put((char) 0xFEC1, c);
        c = (char) 0x0638;
        formMap.put((char) 0xFEC8, c);
        formMap.put((char) 0xFEC7, c);
        formMap.put((char) 0xFEC6, c);
        formMap.put((char) 0xFEC5, c);
        c = (char) 0x0639;
        formMap.put((char) 0xFECC, c);
        formMap.put((char) 0xFECB, c);
        formMap.put((char) 0xFECA, c);
        formMap.put((char) 0xFEC9, c);
        c = (char) 0x063A;
        formMap.put((char) 0xFED0, c);
        formMap.put((char) 0xFECF, c);
        formMap.put((char) 0xFECE, c);
        formMap.put((char) 0xFECD, c);
        c = (char) 0x0641;
        formMap.put((char) 0xFED4, c);
        formMap.put((char) 0xFED3, c);
        formMap.put((char) 0xFED2, c);
        formMap.put((char) 0xFED1, c);
        c = (char) 0x0642;
        formMap.put((char) 0xFED8, c);
        formMap.put((char) 0xFED7, c);
        formMap.put((char) 0xFED6, c);
        formMap.put((char) 0xFED5, c);
        c = (char) 0x0643;
        formMap.put((char) 0xFEDC, c);
        formMap.put((char) 0xFEDB, c);
        formMap.put((char) 0xFEDA, c);
        formMap.put((char) 0xFED9, c);
        c = (char) 0x06A9;
        formMap.put((char) 0xFB91, c);
        formMap.put((char) 0xFB90, c);
        formMap.put((char) 0xFB8F, c);
        formMap.put((char) 0xFB8E, c);
        c = (char) 0x06AF;
        formMap.put((char) 0xFB95, c);
        formMap.put((char) 0xFB94, c);
        formMap.put((char) 0xFB93, c);
        formMap.put((char) 0xFB92, c);
        c = (char) 0x0644;
        formMap.put((char) 0xFEE0, c);
        formMap.put((char) 0xFEDF, c);
        formMap.put((char) 0xFEDE, c);
        formMap.put((char) 0xFEDD, c);
        c = (char) 0x0645;
        formMap.put((char) 0xFEE4, c);
        formMap.put((char) 0xFEE3, c);
        formMap.put((char) 0xFEE2, c);
        formMap.put((char) 0xFEE1, c);
        c = (char) 0x0646;
        formMap.put((char) 0xFEE8, c);
        formMap.put((char) 0xFEE7, c);
        formMap.put((char) 0xFEE6, c);
        formMap.put((char) 0xFEE5, c);
        c = (char) 0x0648;
        formMap.put((char) 0xFEEE, c);
        formMap.put((char) 0xFEED, c);
        formMap.put((char) 0xFEEE, c);
        formMap.put((char) 0xFEED, c);
        c = (char) 0x0647;
        formMap.put((char) 0xFEEC, c);
        formMap.put((char) 0xFEEB, c);
        formMap.put((char) 0xFEEA, c);
        formMap.put((char) 0xFEE9, c);
        // Keys 0xFEF3 and 0xFEF4 are put here for 0x0649, again for 0x06CC and last for 0x064A, so
        // once the block ends they map to 0x064A; only 0xFEEF and 0xFEF0 keep 0x0649 from this
        // group.
        c = (char) 0x0649;
        formMap.put((char) 0xFEF4, c);
        formMap.put((char) 0xFEF3, c);
        formMap.put((char) 0xFEF0, c);
        formMap.put((char) 0xFEEF, c);
        // Of this group only 0xFBFC and 0xFBFD stay mapped to 0x06CC, together with 0xFBFF added
        // at the end, because its other two keys are overwritten by the next group.
        c = (char) 0x06CC;
        formMap.put((char) 0xFEF4, c);
        formMap.put((char) 0xFEF3, c);
        formMap.put((char) 0xFBFD, c);
        formMap.put((char) 0xFBFC, c);
        c = (char) 0x064A;
        formMap.put((char) 0xFEF4, c);
        formMap.put((char) 0xFEF3, c);
        formMap.put((char) 0xFEF2, c);
        formMap.put((char) 0xFEF1, c);
        // From here to the end, non-letter codes such as 0x00A0, 0x060C, 0x0640, 0x061F, 0x200C
        // and ASCII punctuation map to themselves, so a lookup returns them unchanged instead of
        // null.
        c = (char) 0x00A0;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        c = (char) 0x060C;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        c = (char) 0x0640;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        c = (char) 0x061F;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        c = (char) 0x0021;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        // Writing key and value inline gives the same result as the c form above; each of these
        // four-put runs leaves one entry.
        formMap.put((char) 0x0028, (char) 0x0028);
        formMap.put((char) 0x0028, (char) 0x0028);
        formMap.put((char) 0x0028, (char) 0x0028);
        formMap.put((char) 0x0028, (char) 0x0028);
        formMap.put((char) 0x0029, (char) 0x0029);
        formMap.put((char) 0x0029, (char) 0x0029);
        formMap.put((char) 0x0029, (char) 0x0029);
        formMap.put((char) 0x0029, (char) 0x0029);
        c = (char) 0xFD3F;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        c = (char) 0xFD3E;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        c = (char) 0x0022;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put((char) 0x002E, (char) 0x002E);
        formMap.put((char) 0x002E, (char) 0x002E);
        formMap.put((char) 0x002E, (char) 0x002E);
        formMap.put((char) 0x002E, (char) 0x002E);
        formMap.put((char) 0x002F, (char) 0x002F);
        formMap.put((char) 0x002F, (char) 0x002F);
        formMap.put((char) 0x002F, (char) 0x002F);
        formMap.put((char) 0x002F, (char) 0x002F);
        formMap.put((char) 0x003A, (char) 0x003A);
        formMap.put((char) 0x003A, (char) 0x003A);
        formMap.put((char) 0x003A, (char) 0x003A);
        formMap.put((char) 0x003A, (char) 0x003A);
        // 0x0022 was already entered above, so this group rewrites the same key with the same
        // value and the table does not change.
        c = (char) 0x0022;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        c = (char) 0x00AB;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        c = (char) 0x00BB;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        c = (char) 0x200C;
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        formMap.put(c, c);
        // These two pair 0xFBFF with 0x06CC and 0xFBFE with 0x0649; neither key is put earlier, so
        // their place after the other groups does not change what they map to.
        formMap.put((char) 0xFBFF, (char) 0x06CC);
        formMap.put((char) 0xFBFE, (char) 0x0649);
    }

    // "ltr" when characters up to 0xFF outnumber the others, else "rtl"
    public static String detectDirection(String str) {
        // A null input counts as left-to-right without any scan.
        if (str == null)
            return "ltr";

        // Counting runs over UTF-16 code units, so a character outside the Basic Multilingual
        // Plane is a surrogate pair and adds two to the above-0xFF tally.
        char[] chars = str.toCharArray();

        long arabicCount = 0;
        long latinCount = 0;

        for (char tempChar : chars) {
            // The split is at 255, not at the Arabic block: any code above 0xFF, Arabic or not,
            // including 0x200C, adds to arabicCount, while 0x00A0 and the other Latin-1 codes add
            // to latinCount.
            if (tempChar > 255) {
                arabicCount++;
            } else {
                latinCount++;
            }
        }

        // Latin must be strictly more, so ties and the empty string give "rtl"; e.g. "ab" followed
        // by two Arabic letters is 2 against 2 and returns "rtl", while "abc" plus two is 3
        // against 2 and returns "ltr".
        return latinCount > arabicCount ? "ltr" : "rtl";
    }
}
