// Stand-in for a document of the application server's configuration repository; an extracted one
// remembers the content it was read with, so that a later modify can tell whether it changed since.
package com.ibm.websphere.management.repository;

public class Document {

	private final String _uri;

	byte[] _extractedContent;

	public Document(String uri) {
		_uri = uri;
	}

	public String getURI() {
		return _uri;
	}
}
