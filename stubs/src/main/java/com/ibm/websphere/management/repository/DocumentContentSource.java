// Stand-in for a repository document with its content.
package com.ibm.websphere.management.repository;

import java.io.InputStream;

public class DocumentContentSource {

	private final Document _document;
	private final InputStream _source;

	public DocumentContentSource(Document document, InputStream source) {
		_document = document;
		_source = source;
	}

	public Document getDocument() {
		return _document;
	}

	public InputStream getSource() {
		return _source;
	}
}
