/* Stand-in for the maker's common library: com.pf.common.network.key.NetworkKey, the key a
 * download is tracked under. */
package com.pf.common.network.key;

import com.pf.common.network.NetworkKeys;

public interface NetworkKey extends NetworkKeys.Key {
}
