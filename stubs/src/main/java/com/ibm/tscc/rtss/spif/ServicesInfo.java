// Stand-in for the host runtime's information about its services, handed to initialize.
package com.ibm.tscc.rtss.spif;

public class ServicesInfo {
}
