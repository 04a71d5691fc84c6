/* Stand-in for the maker's common library: one entry of the network history shown to testers. */
package com.pf.common.utility;

public class NetworkRecord {
}
