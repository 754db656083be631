// Stand-in for the host runtime's product information.
package com.ibm.tscc.rtss.productinfo;

public final class ProductInfo {

	private ProductInfo() {
	}

	public static String getProductId() {
		return "RTSS";
	}
}
