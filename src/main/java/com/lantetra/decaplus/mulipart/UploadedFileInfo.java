/*
 * Mutable bean describing one uploaded file through getter and setter pairs: its extension, saved
 * name and path, original name, URL and size. It has no logic or validation, so any field may stay
 * null until set.
 */
package com.lantetra.decaplus.mulipart;

/**
 * 업로드된 파일의 정보를 담는 클래스
 */
public class UploadedFileInfo {
	private String extension;
	private String saveFileName;
	private String saveFilePath;
	private String originFileName;
	private String fileUrl;
	/**
	 * A primitive long, so it reads 0 until setFileSize is called.
	 */
	private long fileSize;

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getSaveFileName() {
		return saveFileName;
	}

	public void setSaveFileName(String saveFileName) {
		this.saveFileName = saveFileName;
	}

	public String getSaveFilePath() {
		return saveFilePath;
	}

	public void setSaveFilePath(String saveFilePath) {
		this.saveFilePath = saveFilePath;
	}

	public String getOriginFileName() {
		return originFileName;
	}

	public void setOriginFileName(String originFileName) {
		this.originFileName = originFileName;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
