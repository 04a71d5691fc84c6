/* Stand-in for the maker's social-network library: the web shop page. */
package com.cyberlink.beautycircle.controller.activity;

public class PfWebShopActivity extends WebViewerActivity {
}
