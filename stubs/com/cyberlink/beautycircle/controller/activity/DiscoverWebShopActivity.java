/* Stand-in for the maker's social-network library: the web shop page opened from the feed. */
package com.cyberlink.beautycircle.controller.activity;

public class DiscoverWebShopActivity extends WebViewerActivity {
}
