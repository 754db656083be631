// Stand-in for the host runtime's admin service in place of the policy distribution server: it reads
// the WS-MetadataExchange document at the update's endpoint reference and hands its sections on.
package com.ibm.tscc.rtss.spif.admin;

import com.ibm.tscc.rtss.exception.RTSSRuntimeException;
import com.ibm.tscc.rtss.spif.ISecurityServiceContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.ws._2004._09.mex.Metadata;
import org.xmlsoap.schemas.ws._2004._09.mex.MetadataSection;

public class MexAdminRuntimeService implements IAdminRuntimeService {

	private static final String MEX_NS = "http://schemas.xmlsoap.org/ws/2004/09/mex";

	public void startup() {
	}

	public void terminate() {
	}

	public void refresh(ISecurityServiceContext ssContext) {
	}

	public void getUpdate(ISecurityServiceContext ssContext, UpdateInfo uInfo, IUpdateHandler handler) {
		Metadata metadata = new Metadata();
		try (InputStream inStream = new URL(uInfo.getEndpointReference()).openStream()) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element root = dbf.newDocumentBuilder().parse(inStream).getDocumentElement();
			if (!MEX_NS.equals(root.getNamespaceURI()) || !"Metadata".equals(root.getLocalName())) {
				throw new RTSSRuntimeException("No mex:Metadata at " + uInfo.getEndpointReference());
			}
			NodeList sections = root.getElementsByTagNameNS(MEX_NS, "MetadataSection");
			for (int i = 0; i < sections.getLength(); i++) {
				Element section = (Element) sections.item(i);
				Node policy = section.getFirstChild();
				while (policy != null && policy.getNodeType() != Node.ELEMENT_NODE) {
					policy = policy.getNextSibling();
				}
				metadata.getMetadataSection().add(new MetadataSection(section.getAttribute("Dialect"),
						section.getAttribute("Identifier"), policy));
			}
		} catch (IOException | ParserConfigurationException | SAXException e) {
			throw new RTSSRuntimeException("Unable to fetch the update at " + uInfo.getEndpointReference(), e);
		}
		handler.update(ssContext, uInfo, new UpdateData(uInfo.getContextId(), metadata));
	}
}
