// Stand-in for the host runtime's service class of storage services.
package com.ibm.tscc.rtss.spif.storage;

import com.ibm.tscc.rtss.spif.IServiceClass;

public class StorageServiceClass implements IServiceClass {
}
