/* Stand-in for the maker's social-network library: sends feedback reports. */
package com.cyberlink.beautycircle.model.network;

public class FeedbackUploader {
}
