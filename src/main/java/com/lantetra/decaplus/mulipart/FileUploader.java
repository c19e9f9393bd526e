/*
 * Stores a multipart upload at a save path, optionally renaming it and applying filters, and
 * returns its details; also deletes stored files by path.
 */
package com.lantetra.decaplus.mulipart;

import com.lantetra.decaplus.exception.FileFilterException;
import com.lantetra.decaplus.exception.FileUploadException;

import org.springframework.web.multipart.MultipartFile;

public interface FileUploader {
	UploadedFileInfo uploadFile(MultipartFile multipartFile, String saveFilePath, Boolean fileNameChangeYn, FileFilter... fileFilters)
			throws FileUploadException, FileFilterException;
	void deleteFile(String saveFilePath) throws Exception;
}
