/*
 * Uploads multipart files to an FTP server through one shared FTPClient, and deletes them again.
 * Before each upload or delete, a NOOP probe drops a connection the server has closed, and
 * connectFtpServer reconnects and logs in only when the client is disconnected. An upload
 * normalizes the target folder and picks a name the server does not list yet. It then passes the
 * stream through each filter in turn, creates parent directories one level at a time and stores
 * the bytes under basicPath. Both public operations are synchronized because they share the client
 * and the date formatter.
 */
package com.lantetra.decaplus.mulipart;

import com.lantetra.decaplus.exception.FileFilterException;
import com.lantetra.decaplus.exception.FileUploadException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.springframework.web.multipart.MultipartFile;

public class FTPFileUploader implements FileUploader {
	/**
	 * One client is reused across calls. The constructor creates it, but the connection is opened
	 * only on the first upload or delete.
	 */
	private FTPClient ftpClient = null;

	private String hostName;
	private int port;
	private String id;
	private String password;
	private String basicUrl;
	private String basicPath;

	/**
	 * Produces a 17-digit timestamp down to milliseconds for generated names. It is only reached
	 * from inside the synchronized uploadFile.
	 */
	private SimpleDateFormat sdf = null;

	public String getBasicUrl() {
		return basicUrl;
	}

	public void setBasicUrl(String basicUrl) {
		if(basicUrl.lastIndexOf("/") == basicUrl.length() - 1) basicUrl = basicUrl.substring(0, basicUrl.length() - 1);
		this.basicUrl = basicUrl;
	}

	public String getBasicPath() {
		return basicPath;
	}

	public void setBasicPath(String basicPath) {
		// Forces a leading slash and drops one trailing slash: "upload/" becomes "/upload", and
		// "/" becomes "", which uploadFile treats as no prefix.
		if(basicPath.indexOf("/") != 0) basicPath = "/" + basicPath;
		if(basicPath.lastIndexOf("/") == basicPath.length() - 1) basicPath = basicPath.substring(0, basicPath.length() - 1);
		this.basicPath = basicPath;
	}

	// 서버가 닫은 연결(서버 재시작, 유휴 시간 초과)은 끊는다. 다음 connectFtpServer()가 다시 연결한다.
	private void dropClosedConnection() throws IOException {
		try {
			// The NOOP throws IOException when the server has already closed the socket.
			// Disconnecting clears isConnected(), so the following connectFtpServer() opens a
			// fresh session.
			if (ftpClient.isConnected()) ftpClient.sendNoOp();
		} catch (IOException e) {
			ftpClient.disconnect();
		}
	}

	// 연결되어 있지 않으면 FTP 서버에 연결하고 로그인한다.
	private void connectFtpServer() throws SocketException, IOException, IllegalAccessException {
		if (!ftpClient.isConnected()) {
			ftpClient.connect(hostName, port);
			int replyCode = ftpClient.getReplyCode();

			if (!FTPReply.isPositiveCompletion(replyCode)) {
				// Disconnects before throwing, so the next call starts from a clean socket instead
				// of a half-open one.
				ftpClient.disconnect();
				throw new IllegalStateException("Can not connect to FTP Server. (" + hostName + ")");
			}

			boolean isLoginSuccess = ftpClient.login(id, password);

			if (!isLoginSuccess) {
				ftpClient.disconnect();
				throw new IllegalAccessException("Can not login to FTP Server. (" + hostName + ")");
			}

			// Binary type keeps bytes unchanged, with no ASCII line-ending conversion, and passive
			// mode lets the client open the data connections. Both are applied once per new login.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			ftpClient.enterLocalPassiveMode();
		}
	}

	// FTP 서버에 업로드된 동명의 파일이 있는지 존재 여부를 return한다.
	private boolean isExistsFileInFTP(String saveFilePath, String saveFileName)
			throws IllegalArgumentException, SocketException, IllegalAccessException, IOException {

		boolean result = false;

		if (saveFilePath == null || saveFilePath.isEmpty())
			saveFilePath = "/";

		if (saveFileName == null || saveFileName.isEmpty()) {
			throw new IllegalArgumentException("Parameter saveFileName is null or empty.");
		}

		connectFtpServer();
		// A null listing is treated as no clash. Matching ignores case, so "A.jpg" on the server
		// blocks "a.jpg".
		String[] names = ftpClient.listNames(saveFilePath);

		if (names != null) {
			for (String name : names) {
				if (saveFileName.equalsIgnoreCase(name)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	// 어디에도 존재하지 않을(동명의 존재 유,무가 없는) 파일명을 생성한다.
	private String generateSaveFileName(String saveFilePath, String extension, Boolean fileNameChangeYn, String originFileName)
			throws SocketException, IllegalAccessException, IOException {

		String saveFileFullPath = null;
		String saveFileName = null;
		int fileNumber = 1;

		connectFtpServer();

		// Candidates are tried until the server lists none of them. With renaming off, "photo.jpg"
		// goes to "photo(1).jpg", then "photo(2).jpg". With renaming on, the candidate is the
		// timestamp plus "001", then "002", and so on.
		do {
			if (fileNameChangeYn)
				saveFileName = sdf.format(Calendar.getInstance().getTime())
						+ String.format("%03d", fileNumber) + "."+extension;
			else
				saveFileName = fileNumber == 1 ? originFileName
						: FilenameUtils.removeExtension(originFileName) + "(" + (fileNumber - 1) + ")." + extension;
			saveFileFullPath = saveFilePath + "/" + saveFileName;

			saveFileFullPath = saveFileFullPath
					.replaceAll("\\\\", "/")
					.replaceAll("/{2,}", "/")
					.replaceAll("^/", "")
					.replaceAll("/$", "");

			// Incremented before the existence check, so a clash makes the next pass build the
			// next candidate.
			fileNumber++;

		} while (isExistsFileInFTP(saveFilePath, saveFileName));

		return saveFileName;
	}

	// bean 설정 값을 멤버 변수로 설정
	public FTPFileUploader(String hostName, int port, String id, String password) {
		this.ftpClient = new FTPClient();
		this.hostName = hostName;
		this.port = port;
		this.id = id;
		this.password = password;
		this.sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	}

	// multipartFile를 FTP 서버 상에 업로드 한다. 그리고 파일 관련 정보를 UploadedFileInfo 객체로 만들어 return한다.
	@Override
	public synchronized UploadedFileInfo uploadFile(MultipartFile multipartFile, String saveFilePath, Boolean fileNameChangeYn, FileFilter... fileFilters)
			throws FileUploadException, FileFilterException {

		try {
			if (multipartFile == null || multipartFile.isEmpty())
				throw new IllegalArgumentException("Parameter multipartFile is null or empty.");
			if (saveFilePath == null || saveFilePath.isEmpty())
				throw new IllegalArgumentException("Parameter saveFilePath is null or empty.");

			// Normalizes the folder the same way setBasicPath does, e.g. "img/a/" becomes
			// "/img/a".
			if(saveFilePath.indexOf("/") != 0) saveFilePath = "/" + saveFilePath;
			if(saveFilePath.lastIndexOf("/") == saveFilePath.length() - 1) saveFilePath = saveFilePath.substring(0, saveFilePath.length() - 1);

			// Order matters: a stale connection must be dropped before connectFtpServer() checks
			// isConnected().
			dropClosedConnection();
			connectFtpServer();

			InputStream is = multipartFile.getInputStream();

			String fileContentType = multipartFile.getContentType();
			String originFileName = FilenameUtils.getName(multipartFile.getOriginalFilename());
			String extension = FilenameUtils.getExtension(originFileName);

			// Uniqueness is checked in basicPath plus folder, which is the same directory
			// storeFile writes to.
			String saveFileName = generateSaveFileName((basicPath != null ? basicPath : "") + saveFilePath, extension, fileNameChangeYn, originFileName);
			// With basicPath "/data", folder "/img" and name "a.jpg", this gives
			// "/data/img/a.jpg". The URL is basicUrl + "/img/a.jpg" and stays null without
			// basicUrl. The returned saveFilePath excludes basicPath.
			String saveFileFullPath = saveFilePath + "/" + saveFileName;
			if(basicPath != null && !basicPath.isEmpty())
				saveFileFullPath = basicPath + saveFileFullPath;

			String saveFileUrl = null;
			if(basicUrl != null && !basicUrl.isEmpty())
				saveFileUrl = basicUrl + saveFilePath + "/" + saveFileName;

			//여러 파일 필터를 실행
			if (fileFilters != null) {
				// Each filter receives the previous filter's output. All of them see the original
				// content type.
				for (FileFilter fileFilter : fileFilters) {
					is = fileFilter.doFilter(is, fileContentType);
				}
			}

			//파일 업로드시 파일 경로를 생성하는 부분이다.
			String makePath = saveFileFullPath.substring(0, saveFileFullPath.lastIndexOf("/"));

			// Skips the root, where a file such as "/a.jpg" leaves makePath empty.
			if (makePath != null && !makePath.isEmpty() && makePath.length() > 1) {
				//상위 폴더부터 한 단계씩 생성한다.
				for (int i = makePath.indexOf("/", 1); i != -1; i = makePath.indexOf("/", i + 1))
					ftpClient.makeDirectory(makePath.substring(0, i));
				ftpClient.makeDirectory(makePath);
			}

			boolean uploadResult = ftpClient.storeFile(saveFileFullPath, is);

			if (!uploadResult) {
				throw new FileUploadException(FileUploadException.OTHER,
						"FTP file upload failed. (Reply Code : " + ftpClient.getReplyCode()
								+ ", Reply Message : " + ftpClient.getReplyString() + ")");
			}

			// The reported size is the original multipart size, not the size after filtering.
			UploadedFileInfo uploadedFileInfo = new UploadedFileInfo();

			uploadedFileInfo.setExtension(extension);
			uploadedFileInfo.setSaveFileName(saveFileName);
			uploadedFileInfo.setSaveFilePath(saveFilePath);
			uploadedFileInfo.setOriginFileName(originFileName);
			uploadedFileInfo.setFileSize(multipartFile.getSize());
			uploadedFileInfo.setFileUrl(saveFileUrl);

			return uploadedFileInfo;

		} catch (SocketException e) {
			// Only checked network and login errors are wrapped. IllegalArgumentException and
			// IllegalStateException propagate unchanged.
			throw new FileUploadException(e);
		} catch (IllegalAccessException e) {
			throw new FileUploadException(e);
		} catch (IOException e) {
			throw new FileUploadException(e);
		}

	}

	// FTP 서버 상의 파일을 삭제한다.
	@Override
	public synchronized void deleteFile(String saveFilePath) throws Exception {
		dropClosedConnection();
		connectFtpServer();

		// The path is used exactly as given; basicPath is not prepended here.
		if (!ftpClient.deleteFile(saveFilePath)) {
			throw new FileUploadException(FileUploadException.OTHER,
					"FTP file delete failed. (Reply Code : " + ftpClient.getReplyCode()
							+ ", Reply Message : " + ftpClient.getReplyString() + ")");
		}
	}

}
