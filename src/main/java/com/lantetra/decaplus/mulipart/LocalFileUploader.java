/*
 * Saves multipart files to the local file system under an optional basicPath, and deletes them by
 * path. uploadFile normalizes the target folder and asks generateSaveFileName for a name that no
 * existing file in that folder has. It then runs the stream through each filter in turn, creates
 * missing directories and copies the bytes in 1 KB chunks. Name selection is synchronized, but the
 * copy is not.
 */
package com.lantetra.decaplus.mulipart;

import com.lantetra.decaplus.exception.FileFilterException;
import com.lantetra.decaplus.exception.FileUploadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.io.FilenameUtils;
import org.springframework.web.multipart.MultipartFile;

public class LocalFileUploader implements FileUploader {
	private String basicUrl;
	private String basicPath;
	
	/**
	 * Produces a 17-digit millisecond timestamp for generated names. It is only used inside the
	 * synchronized generateSaveFileName.
	 */
	private SimpleDateFormat sdf;
	
	public String getBasicUrl() {
		return basicUrl;
	}

	public void setBasicUrl(String basicUrl) {
		// Strips one trailing slash so the URL can be joined with a folder that starts with "/".
		if(basicUrl.lastIndexOf("/") == basicUrl.length() - 1) basicUrl = basicUrl.substring(0, basicUrl.length() - 1);
		this.basicUrl = basicUrl;
	}
	
	public String getBasicPath() {
		return basicPath;
	}

	public void setBasicPath(String basicPath) {
		// "upload/" becomes "/upload", and "/" becomes "", which uploadFile treats as no prefix.
		if(basicPath.indexOf("/") != 0) basicPath = "/" + basicPath;
		if(basicPath.lastIndexOf("/") == basicPath.length() - 1) basicPath = basicPath.substring(0, basicPath.length() - 1);
		this.basicPath = basicPath;
	}
	
	private boolean isExistsFileInLocal(String saveFilePath, String saveFileName) 
			throws IllegalArgumentException {		
		if(saveFilePath == null || saveFilePath.isEmpty()) saveFilePath = "/";
		if(saveFileName == null || saveFileName.isEmpty()) {
			throw new IllegalArgumentException("Parameter saveFileName is null or empty.");
		}
		// Whether names differing only in case clash depends on the file system, unlike the
		// case-insensitive FTP check.
		File targetFile = new File(saveFilePath, saveFileName);
		return targetFile.exists();
		
	}
	
	// 어디에도 존재하지 않을(동명의 존재 유,무가 없는) 파일명을 생성한다.
	private synchronized String generateSaveFileName(String saveFilePath, String extension, Boolean fileNameChangeYn, String originFileName) 
			 {
		
		String saveFileFullPath = null;
		String saveFileName = null;
		int fileNumber = 1;

		// Loops until no file exists: "photo.jpg", then "photo(1).jpg", "photo(2).jpg"; with
		// renaming on, the timestamp plus "001", "002", and so on.
		do {
			if(fileNameChangeYn) saveFileName = sdf.format(Calendar.getInstance().getTime()) 
					+ String.format("%03d", fileNumber) + "."+extension;
			else saveFileName = fileNumber == 1 ? originFileName 
					: FilenameUtils.removeExtension(originFileName) + "(" + (fileNumber - 1) + ")." + extension;
			saveFileFullPath = saveFilePath + "/" + saveFileName;
			
			saveFileFullPath = saveFileFullPath
				.replaceAll("\\\\", "/")
				.replaceAll("/{2,}", "/")
				.replaceAll("^/", "")
				.replaceAll("/$", "");
			
			// Incremented before the check so a clash produces the next candidate.
			fileNumber++;
		} while (isExistsFileInLocal(saveFilePath, saveFileName));

		return saveFileName;
	}
	
	public LocalFileUploader() {
		this.sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	}

	@Override
	public UploadedFileInfo uploadFile(MultipartFile multipartFile, String saveFilePath, Boolean fileNameChangeYn, FileFilter... fileFilters) 
			throws FileUploadException {
		
		// Declared outside the try so the finally block can close whichever streams were opened.
		FileOutputStream fos = null;
		InputStream is = null;
		
		try {
			if(multipartFile == null || multipartFile.isEmpty()) 
				throw new IllegalArgumentException("Parameter multipartFile is null or empty.");
			if(saveFilePath == null || saveFilePath.isEmpty()) 
				throw new IllegalArgumentException("Parameter saveFilePath is null or empty.");
			
			if(saveFilePath.indexOf("/") != 0) saveFilePath = "/" + saveFilePath;
			if(saveFilePath.lastIndexOf("/") == saveFilePath.length() - 1) saveFilePath = saveFilePath.substring(0, saveFilePath.length() - 1);
			
			is = multipartFile.getInputStream();
			
			String fileContentType = multipartFile.getContentType();
			String originFileName = FilenameUtils.getName(multipartFile.getOriginalFilename());
			String extension = FilenameUtils.getExtension(originFileName);
			
			// Checks uniqueness in basicPath plus folder, the same directory the file is written
			// to.
			String saveFileName = generateSaveFileName((basicPath != null ? basicPath : "") + saveFilePath, extension, fileNameChangeYn, originFileName);
			
			// With basicPath "/data", folder "/img" and name "a.jpg", this gives
			// "/data/img/a.jpg". The returned saveFilePath omits basicPath.
			String saveFileFullPath = saveFilePath + "/" + saveFileName;
			if(basicPath != null && !basicPath.isEmpty())
				saveFileFullPath = basicPath + saveFileFullPath;
			
			String saveFileUrl = null;
			if(basicUrl != null && !basicUrl.isEmpty())
				saveFileUrl = basicUrl + saveFilePath + "/" + saveFileName;
			
			if(fileFilters != null) {
				// The stream is replaced by each filter's output. The last one is what gets
				// written and closed.
				for(FileFilter fileFilter : fileFilters) {
					is = fileFilter.doFilter(is, fileContentType);
				}
			}
			
			String makePath = saveFileFullPath.substring(0, saveFileFullPath.lastIndexOf("/"));
			
			if(makePath != null && !makePath.isEmpty() && makePath.length() > 1) {
				File makePathFileObj = new File(makePath);
				if(!makePathFileObj.exists()) {
					// mkdirs creates every missing parent. A false result is reported as
					// CANNOT_CREATE_DIRECTORY.
					if(!makePathFileObj.mkdirs())
						throw new FileUploadException(FileUploadException.CANNOT_CREATE_DIRECTORY, 
										"Directory creation failed. (" + makePath + ")");
				}
				
			}
			
			// FileOutputStream truncates any existing file at this path.
			fos = new FileOutputStream(new File(saveFileFullPath));
			
			byte[] buffer = new byte[1024];
            int length = 0;
            // read returns -1 at end of stream, which ends the copy.
            while ((length = is.read(buffer)) > 0) {
            	fos.write(buffer, 0, length);
            }
			
			UploadedFileInfo uploadedFileInfo = new UploadedFileInfo();
			
			uploadedFileInfo.setExtension(extension);
			uploadedFileInfo.setSaveFileName(saveFileName);
			uploadedFileInfo.setSaveFilePath(saveFilePath);
			uploadedFileInfo.setOriginFileName(originFileName);
			// This is the original upload size, not the size of the filtered bytes written.
			uploadedFileInfo.setFileSize(multipartFile.getSize());
			uploadedFileInfo.setFileUrl(saveFileUrl);
			
			return uploadedFileInfo;
			
		} catch (IOException e) {
			throw new FileUploadException(e);
		} catch (FileFilterException e) {
			// Filter errors are rewrapped so callers handle a single exception type.
			throw new FileUploadException(e);
		} finally {
			try {
				// Closes the last filter's stream and the output file. An IOException here
				// replaces whatever the try block produced.
				if(is != null) is.close();
				if(fos != null) fos.close();
			} catch (IOException e) {
				throw new FileUploadException(e);
			}
		}

	}

	@Override
	public void deleteFile(String saveFilePath) throws IOException {
		// The path is used as given without basicPath. Files.delete throws if the file is missing
		// or cannot be removed.
		Files.delete(new File(saveFilePath).toPath());
	}
}
