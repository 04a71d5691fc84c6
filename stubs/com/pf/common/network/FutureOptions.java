/* Stand-in for the maker's common library: com.pf.common.network.FutureOptions, options for
 * turning a task into a future. */
package com.pf.common.network;

public final class FutureOptions {
}
