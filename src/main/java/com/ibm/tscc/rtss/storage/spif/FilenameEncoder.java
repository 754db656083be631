package com.ibm.tscc.rtss.storage.spif;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * This class performs 
 * encoding of a string
 * replacing special characters with escape sequences
 * using UTF-8 encoding
 */
public class FilenameEncoder
{
	
	///////////////////////////////////////////
	// Constants
	///////////////////////////////////////////
	private static final String FilenameEncoder_java_sourceCodeID = 
		"$Id: %Z%%M%    %I%  %W%  %G%  %U% $";

	private static final String FilenameEncoder_java_copyright =
		"Licensed Materials - Property of Contoso Ltd\n5724-S24\n(C) Copyright Contoso Ltd 2008. All Rights Reserved.\nU.S. Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Contoso Ltd.\n";

	
    /**
     * Only static methods; no instances are made.
     */
    private FilenameEncoder() {
    }
    
    /**
     * encode the provided identifier replacing all special characters
     * The provided identifier is encoded with UTF-8 and then all
     *   * characters are replaced with the URL escape sequence %2A
     * @param identifier the identifier to encode
     * @return the encoded identifier
     */
    public static String encode(String identifier) {
        String retVal = null;

        try {
            // URLEncoder turns spaces into "+" and escapes "/" and most punctuation. It keeps
            // letters, digits, ".", "-", "_" and "*", so "a b*" becomes "a+b%2A" after the replace
            // below.
            String encoded = URLEncoder.encode(identifier, "UTF-8");

            // URLEncoder leaves * unescaped, so escape it explicitly
            retVal = encoded.replace("*", "%2A");
        } catch (UnsupportedEncodingException e) {
            //this will not happen
            throw new RuntimeException(e);
        }

        return retVal;
    }
    
    /**
     * decode the provided identifier replacing special strings with their original characters 
     * The provided identifier is decoded with UTF-8
     * @param identifier the identifier to decode
     * @return the decoded identifier
     */
    public static String decode(String identifier) {
        String retVal = null;

        try {
            // Reverses encode, so "a+b%2A" decodes to "a b*". A malformed "%" sequence makes
            // URLDecoder throw IllegalArgumentException.
            retVal = URLDecoder.decode(identifier, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //this will not happen
            throw new RuntimeException(e);
        }

        return retVal;
    }
}
