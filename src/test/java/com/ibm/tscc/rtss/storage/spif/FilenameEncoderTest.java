/*
 * Checks that FilenameEncoder turns a space into plus and turns slash, asterisk and é into percent
 * escapes of their UTF-8 bytes. It also checks that decode reverses this and that a truncated
 * escape such as a%2 throws IllegalArgumentException.
 */
package com.ibm.tscc.rtss.storage.spif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FilenameEncoderTest {

	@Test
	void encodesSpecialCharactersAndDecodesThemBack() {
		String identifier = "a b/c*d\u00e9";
		String encoded = FilenameEncoder.encode(identifier);
		assertEquals("a+b%2Fc%2Ad%C3%A9", encoded);
		assertFalse(encoded.matches(".*[ /*\u00e9].*"));
		assertEquals(identifier, FilenameEncoder.decode(encoded));
	}

	@Test
	void malformedEscapeIsRejected() {
		assertThrows(IllegalArgumentException.class, () -> FilenameEncoder.decode("a%2"));
	}
}
