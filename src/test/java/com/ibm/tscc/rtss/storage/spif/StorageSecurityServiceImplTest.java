/*
 * Feeds the storage service the notifications the host sends when distributed policies change,
 * then checks the store through the runtime service. An update notification carries a file URI
 * whose metadata document is fetched. Each MetadataSection in it is stored under its own Dialect
 * and Identifier attributes, even when its dialect differs from the one the notification names. A
 * remove notification drops only the notification's dialect, and an update of another class leaves
 * the services unchanged.
 */
package com.ibm.tscc.rtss.storage.spif;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.tscc.rtss.common.policy.BaseUpdate;
import com.ibm.tscc.rtss.common.policy.PolicyDistributionUpdate;
import com.ibm.tscc.rtss.common.policy.PolicySource;
import com.ibm.tscc.rtss.spif.NotifyInfo;
import com.ibm.tscc.rtss.spif.SecurityServiceFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Policy distribution notifications, as the host sends them, on the file-system back end.
 */
class StorageSecurityServiceImplTest extends StorageTestSupport {

	private static final String OTHER_DIALECT = "urn:example:other";

	/**
	 * The service name travels as the update's context id. The source uses the protocol file, and
	 * the remaining fields are fixed strings.
	 */
	private void notifyStorage(String dialect, String eventType, String endpointReference) {
		storageService.notify(SecurityServiceFactory.createSecurityServiceContext(), new NotifyInfo(
				new PolicyDistributionUpdate(SERVICE, dialect, eventType, new PolicySource(endpointReference, "file"),
						"instance", "origin", "transaction", "application")));
	}

	@Test
	void updateStoresEachFetchedSectionAndRemoveDropsOneDialect() throws Exception {
		Path metadata = prefsDir.resolve("metadata.xml");
		// Two sections use DIALECT and one uses OTHER_DIALECT. Each wraps a Policy with an
		// upper-case PolicyId, so a stored policy can be told apart from its identifier.
		Files.writeString(metadata, "<mex:Metadata xmlns:mex=\"http://schemas.xmlsoap.org/ws/2004/09/mex\">"
				+ "<mex:MetadataSection Dialect=\"" + DIALECT + "\" Identifier=\"a\">"
				+ "<Policy xmlns=\"" + XACML + "\" PolicyId=\"A\"/></mex:MetadataSection>"
				+ "<mex:MetadataSection Dialect=\"" + DIALECT + "\" Identifier=\"b\">"
				+ "<Policy xmlns=\"" + XACML + "\" PolicyId=\"B\"/></mex:MetadataSection>"
				+ "<mex:MetadataSection Dialect=\"" + OTHER_DIALECT + "\" Identifier=\"c\">"
				+ "<Policy xmlns=\"" + XACML + "\" PolicyId=\"C\"/></mex:MetadataSection>"
				+ "</mex:Metadata>");

		notifyStorage(DIALECT, "update", metadata.toUri().toString());
		assertEquals(Set.of(DIALECT, OTHER_DIALECT), Set.copyOf(storage.getDialects(SERVICE)));
		assertEquals(Set.of("a", "b"), Set.copyOf(storage.getIdentifiers(SERVICE, DIALECT)));
		assertEquals("A", storage.getPolicy(SERVICE, DIALECT, "a").getAttribute("PolicyId"));
		assertEquals("B", storage.getPolicy(SERVICE, DIALECT, "b").getAttribute("PolicyId"));
		assertEquals("C", storage.getPolicy(SERVICE, OTHER_DIALECT, "c").getAttribute("PolicyId"));

		// No endpoint is given for a remove. Afterwards only c remains, in the other dialect.
		notifyStorage(DIALECT, "remove", null);
		assertEquals(List.of(OTHER_DIALECT), storage.getDialects(SERVICE));
		assertEquals(List.of("c"), storage.getIdentifiers(SERVICE, OTHER_DIALECT));
	}

	@Test
	void updateOfAnotherClassStoresNothing() {
		List<String> services = storage.getServices();
		// A plain BaseUpdate is not a PolicyDistributionUpdate, so the list of services must come
		// back unchanged.
		storageService.notify(SecurityServiceFactory.createSecurityServiceContext(), new NotifyInfo(new BaseUpdate()));
		assertEquals(services, storage.getServices());
	}
}
