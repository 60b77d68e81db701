/*
 * Folds text to unaccented lower case for search matching and tidies the capitalisation of names.
 * convert maps each character through convert(char) and copies the string only once a character
 * changes, so unchanged input is returned as is. includes and starts fold each character of name
 * but compare test as given, so test must already be folded by convert. checkCase lowers capitals
 * that follow a letter or digit.
 */
package torsavik.transit.util;

public class Accent {
	// pairs of an accented lower case letter and its plain letter
	private static final String accents = "\u00e0a\u00e1a\u00e2a\u00e3a\u00e4a\u00e5a\u00e7c\u00e8e\u00e9e\u00eae\u00ebe\u00eci\u00edi\u00eei\u00efi\u00f1n\u00f2o\u00f3o\u00f4o\u00f5o\u00f6o\u00f9u\u00fau\u00fbu\u00fcu\u00fdy\u00ffy\u0101a\u0103a\u0105a\u0107c\u0109c\u010bc\u010dc\u010fd\u0113e\u0115e\u0117e\u0119e\u011be\u011dg\u011fg\u0121g\u0123g\u0125h\u0129i\u012bi\u012di\u012fi\u0135j\u0137k\u013al\u013cl\u013el\u0144n\u0146n\u0148n\u014do\u014fo\u0151o\u0155r\u0157r\u0159r\u015bs\u015ds\u015fs\u0161s\u0163t\u0165t\u0169u\u016bu\u016du\u016fu\u0171u\u0173u\u0175w\u0177y\u017az\u017cz\u017ez\u01a1o\u01b0u\u01cea\u01d0i\u01d2o\u01d4u\u01d6u\u01d8u\u01dau\u01dcu\u01dfa\u01e1a\u01e3??\u01e7g\u01e9k\u01ebo\u01edo\u01ef??\u01f0j\u01f5g\u01f9n\u01fba\u01fd??\u01ff??\u0201a\u0203a\u0205e\u0207e\u0209i\u020bi\u020do\u020fo\u0211r\u0213r\u0215u\u0217u\u0219s\u021bt\u021fh\u0227a\u0229e\u022bo\u022do\u022fo\u0231o\u0233y";

    public static String convert(String string) {
        int n = string.length();
        StringBuffer buffer = null;
        for (int i = 0; i < n; i++) {
	        char a = string.charAt(i);
	        char b = convert(a);
	        if ((a != b) && (buffer == null)) {
		        buffer = new StringBuffer(n);
		        buffer.append(string, 0, i);
	        }
	        if (buffer != null) buffer.append(b);
        }
        return buffer != null ? buffer.toString() : string;
    }

	/**
	 * ASCII capitals shift to lower case; other characters below 128 pass through unchanged.
	 */
	private static char convert(char character) {
		if ((character >= 'A') && (character <= 'Z')) {
			character += 'a' - 'A';
		} else if (character >= 128) {
			// Non-ASCII characters are lower-cased first, so capitals fold like their small forms.
			// Capitals without a table entry still come back lower-cased.
			character = Character.toLowerCase(character);
			if ((character >= 224) && (character <= 563)) {
				// Scans the pairs at even offsets, but only for characters from 224 to 563; a
				// match returns the character that follows it.
				for (int i = 0; i < accents.length(); i += 2) {
					if (character == accents.charAt(i)) return accents.charAt(i + 1);
				}
			}
		}
		return character;
	}

    /**
     * Lowers each capital preceded by a letter or digit, so "HELLO WORLD" becomes "Hello World"
     * and "A1B" becomes "A1b".
     */
    public static String checkCase(String string) {
        if (string == null) return null;
        StringBuffer buffer = null;
        int n = string.length();
        boolean lastWasLetter = false;
        for (int i = 0; i < n; i++) {
            char a = string.charAt(i);
            char b = a;
	        boolean thisIsLetter;
            if (Character.isDigit(a)) {
                thisIsLetter = true;
            } else if (Character.isLetter(a)) {
	            thisIsLetter = true;
                if (lastWasLetter && Character.isUpperCase(a)) {
                    if (buffer == null) {
                        buffer = new StringBuffer(string.substring(0, i));
                    }
                    b = Character.toLowerCase(a);
                }
            } else {
	            thisIsLetter = false;
            }
	        lastWasLetter = thisIsLetter;
            if (buffer != null)  buffer.append(b);
        }
        return buffer != null ? buffer.toString() : string;
    }

	/**
	 * Tries every start offset in name; an empty test matches at offset 0 and returns true.
	 */
	public static boolean includes(String name, String test) {
		int n1 = name.length();
		int n2 = test.length();
		if (n2 > n1) return false;
		for (int i = 0; i <= (n1 - n2); i++) {
			boolean ok = true;
			for (int j = 0; j < n2; j++) {
				if (convert(name.charAt(i + j)) != test.charAt(j)) {
					ok = false;
					break;
				}
			}
			if (ok) return true;
		}
		return false;
	}

	/**
	 * An empty test returns true, and a test longer than name returns false.
	 */
	public static boolean starts(String name, String test) {
		int n = test.length();
		if (n > name.length()) return false;
		for (int i = 0; i < n; i++) {
			if (convert(name.charAt(i)) != test.charAt(i)) return false;
		}
		return true;
	}
}
