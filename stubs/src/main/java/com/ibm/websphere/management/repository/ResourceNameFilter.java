// Stand-in for the application server's filter of repository resource names.
package com.ibm.websphere.management.repository;

public interface ResourceNameFilter {

	boolean accept(String path, String name);
}
