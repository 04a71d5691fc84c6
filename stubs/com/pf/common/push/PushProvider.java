/* Stand-in for the maker's common library: com.pf.common.push.PushProvider, the push services a
 * message can come from. */
package com.pf.common.push;

public enum PushProvider {
    FCM
}
