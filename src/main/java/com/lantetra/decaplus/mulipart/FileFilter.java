/*
 * Turns an uploaded file's stream, given its content type, into a replacement stream.
 */
package com.lantetra.decaplus.mulipart;

import com.lantetra.decaplus.exception.FileFilterException;

import java.io.InputStream;

public interface FileFilter {
	InputStream doFilter(InputStream origStream, String fileContentType) throws FileFilterException;
}
