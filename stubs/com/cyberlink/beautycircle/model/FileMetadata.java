/* Stand-in for the maker's social-network library: metadata sent with an uploaded file. */
package com.cyberlink.beautycircle.model;

public class FileMetadata {
}
