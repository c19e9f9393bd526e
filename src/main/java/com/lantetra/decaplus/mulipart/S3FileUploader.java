/*
 * Uploads Spring multipart files into one S3 bucket and deletes objects from it. The constructor
 * checks the credentials and builds the client. The setters normalise an optional key prefix
 * (basicPath) and a public URL base (basicUrl). uploadFile trims the target folder and asks
 * generateSaveFileName for a name whose full key (prefix + folder + name) is not yet in the
 * bucket. It then pipes the stream through any filters, stores the object and reads back its size.
 * Both basicPath and basicUrl are read on every upload, so set them before uploading.
 */
package com.lantetra.decaplus.mulipart;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.lantetra.decaplus.exception.FileFilterException;
import com.lantetra.decaplus.exception.FileUploadException;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.io.FilenameUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Amazon S3에 파일을 업로드하는 클래스
 */
public class S3FileUploader implements FileUploader {

    private String bucketName;
    private String basicUrl;
    private String basicPath = null;

    private AmazonS3 s3Client = null;
    /**
     * Shared formatter; its only use is inside the synchronized generateSaveFileName, so
     * concurrent uploads do not format with it at the same time.
     */
    private SimpleDateFormat sdf = null;

    public String getBasicUrl() {
        return this.basicUrl;
    }

    public void setBasicUrl(String basicUrl) {
        // Removes one trailing slash, e.g. "a/b/" becomes "a/b"; "a//" becomes "a/". The upload
        // code always inserts its own "/" after this base.
        if (basicUrl.lastIndexOf("/") == (basicUrl.length() - 1)) {
            basicUrl = basicUrl.substring(0, basicUrl.length() - 1);
        }
        this.basicUrl = basicUrl;
    }

    public String getBasicPath() {
        return this.basicPath;
    }

    public void setBasicPath(String basicPath) {
        // Removes one leading and one trailing slash, e.g. "/uploads/" becomes "uploads" and "/"
        // becomes "". The length check keeps an empty value from matching lastIndexOf's -1.
        if (basicPath.indexOf("/") == 0) {
            if (basicPath.length() == 1) {
                basicPath = "";
            } else {
                basicPath = basicPath.substring(1);
            }
        }
        if (basicPath.length() > 0 && basicPath.lastIndexOf("/") == (basicPath.length() - 1)) {
            basicPath = basicPath.substring(0, basicPath.length() - 1);
        }
        this.basicPath = basicPath;
    }

    /**
     * S3를 이용할 수 있도록 초기화 하는 생성자
     * @param region AWS 리전
     * @param accessKey AWS Access Key
     * @param secretKey AWS Secret Key
     * @param bucketName 파일이 업로드 되는 S3의 버킷명
     * @throws IllegalArgumentException
     *
     */
    public S3FileUploader(Region region, String accessKey, String secretKey, String bucketName) {
        // Every argument is checked before any client is built, so a half-configured uploader is
        // never returned.
        if (region == null) {
            throw new IllegalArgumentException("region is null.");
        }
        if (accessKey == null || accessKey.isEmpty()) {
            throw new IllegalArgumentException("accessKey is null or empty.");
        }
        if (secretKey == null || secretKey.isEmpty()) {
            throw new IllegalArgumentException("secretKey is null or empty.");
        }
        if (bucketName == null || bucketName.isEmpty()) {
            throw new IllegalArgumentException("bucketName is null or empty.");
        }

        this.bucketName = bucketName;
        this.s3Client = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));
        this.s3Client.setRegion(region);
        // Produces 17 digits down to milliseconds; generateSaveFileName appends a 3-digit counter
        // to it.
        this.sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    }

    /**
     * 물리보조 경로를 포함한 파일 경로를 Amazon S3에 존재하는지 파일 여부 검증
     * @param saveFileFullPath 물리보조 경로를 포함한 파일 경로
     * @return 파일이 존재하면 true, 없으면 false 반환
     * @throws IllegalStateException
     */
    private boolean isExistsFileInS3(String saveFileFullPath) throws IllegalStateException {
        boolean result = false;
        if (this.s3Client == null) {
            throw new IllegalStateException("Amazon S3 Client is NULL.");
        }

        try {
            // S3의 오브젝트 메타데이터를 가져오고 에러가 발생하지 않으면 파일이 이미 존재하는 경우임
            this.s3Client.getObjectMetadata(this.bucketName, saveFileFullPath);
            result = true;
        } catch (AmazonS3Exception e) {
            if (e.getStatusCode() != 404) {
                throw e;
            }
        }
        
        return result;
    }

    /**
     * 업로드 될 파일명의 사용가능한 이름을 만드는 함수
     * @param saveFilePath 파일을 저장할 경로
     * @param extension 파일확장자
     * @param fileNameChangeYn 파일명 변경유무
     * @param originFileName Spring MultipartFile에서 취득한 원본 파일명
     * @return 사용가능한 파일명을 반환
     */
    private synchronized String generateSaveFileName(String saveFilePath, String extension, Boolean fileNameChangeYn, String originFileName) {
        String saveFileFullPath = null;
        String saveFileName = null;
        // The counter for timestamp names starts at 1. The counter for original names starts at 0,
        // which means the unchanged original name is tried first.
        int fileNumberChange = 1;
        int fileNumberOrigin = 0;

        do {
            if (fileNameChangeYn) {

                // Gives e.g. T + "001" + ".jpg" where T is the formatted time. Each retry reads
                // the clock again and increments the counter, e.g. "002".
                saveFileName = this.sdf.format(Calendar.getInstance().getTime()) + String.format("%03d", fileNumberChange) + "." + extension;
                saveFileFullPath = saveFilePath + "/" + saveFileName;

                // Turns backslashes into slashes, collapses repeated slashes and drops edge
                // slashes, e.g. "a\\b//c.jpg" becomes "a/b/c.jpg".
                saveFileFullPath = saveFileFullPath.replaceAll("\\\\", "/")
                                                   .replaceAll("/{2,}", "/")
                                                   .replaceAll("^/", "")
                                                   .replaceAll("/$", "");

                fileNumberChange++;
            } else {
                if (fileNumberOrigin == 0) {

                    saveFileName = originFileName;
                    saveFileFullPath = saveFilePath + "/" + saveFileName;

                    saveFileFullPath = saveFileFullPath.replaceAll("\\\\", "/")
                                                       .replaceAll("/{2,}", "/")
                                                       .replaceAll("^/", "")
                                                       .replaceAll("/$", "");
                } else {
                    // For "report.pdf" already present, this tries "report(1).pdf", then
                    // "report(2).pdf", until a key is free.
                    saveFileName = FilenameUtils.removeExtension(originFileName) + "(" + fileNumberOrigin + ")." + extension;
                    saveFileFullPath = saveFilePath + "/" + saveFileName;

                    saveFileFullPath = saveFileFullPath.replaceAll("\\\\", "/")
                                                       .replaceAll("/{2,}", "/")
                                                       .replaceAll("^/", "")
                                                       .replaceAll("/$", "");

                }
                fileNumberOrigin++;
            }

            // Adds the prefix so the existence check tests the same key that uploadFile will
            // write.
            if (this.basicPath != null && this.basicPath.isEmpty() == false) {
                saveFileFullPath = this.basicPath + "/" + saveFileFullPath;
            }
        } while (this.isExistsFileInS3(saveFileFullPath));

        // Returns only the file name; callers join it to the folder themselves.
        return saveFileName;
    }

    /**
     * 파일을 S3에 업로드 하는 함수
     * @param multipartFile FORM에서 전달받은 파일
     * @param saveFilePath 파일을 저장할 전체 경로
     * @param fileNameChangeYn 파일명 변환 유무 <br>
     &nbsp;&nbsp;&nbsp;&nbsp;[true:파일명이 보안을 위해 중복되지 않는 이름으로 변경] <br>
     &nbsp;&nbsp;&nbsp;&nbsp;[false:파일명 중복 시 중복되지 않도록 (#)을 붙여 파일명 출력]
     * @param fileFilters 원하는 파일 필터링 클래스 (나열 형태로 입력)
     * @throws FileUploadException 파일업로드시 발생하는 예외
     * @throws FileFilterException 파일 필터링시 발생하는 예외
     * @return 업로드된 파일의 정보를 가진 UploadedFileInfo 클래스 반환
     * @see UploadedFileInfo
     */
    @Override
    public UploadedFileInfo uploadFile(MultipartFile multipartFile,
                                       String saveFilePath,
                                       Boolean fileNameChangeYn,
                                       FileFilter... fileFilters)
                                       throws FileUploadException, FileFilterException {

        try {
            // These IllegalArgumentExceptions are not caught below, since only IOException is
            // wrapped.
            if (multipartFile == null || multipartFile.isEmpty()) {
                throw new IllegalArgumentException("Parameter multipartFile is null or empty.");
            }
            if (saveFilePath == null || saveFilePath.isEmpty()) {
                throw new IllegalArgumentException("Parameter saveFilePath is null or empty.");
            }
            // Only one slash is stripped at each end; "/" becomes "", which stores the file at the
            // bucket root (under any prefix).
            if (saveFilePath.indexOf("/") == 0) {
                saveFilePath = saveFilePath.substring(1);
            }
            if (saveFilePath.length() > 0 && saveFilePath.lastIndexOf("/") == (saveFilePath.length() - 1)) {
                saveFilePath = saveFilePath.substring(0, saveFilePath.length() - 1);
            }

            InputStream is = multipartFile.getInputStream();
            String fileContentType = multipartFile.getContentType();
            // getName drops any client-side directory, e.g. "C:\\dir\\a.png" becomes "a.png".
            // getExtension returns the text after the last dot, without the dot.
            String originFileName = FilenameUtils.getName(multipartFile.getOriginalFilename());
            String extension = FilenameUtils.getExtension(originFileName);
            String saveFileName = this.generateSaveFileName(saveFilePath, extension, fileNameChangeYn, originFileName);
            String saveFileFullPath = saveFilePath.isEmpty() ? saveFileName : saveFilePath + "/" + saveFileName;
            String saveFileUrl = null;


            // The URL is built before the prefix is added, so it excludes basicPath. With base
            // "u", prefix "p", folder "f" and name "n.jpg", the URL is "u/f/n.jpg" and the key is
            // "p/f/n.jpg".
            if (this.basicUrl != null && this.basicUrl.isEmpty() == false) {
                saveFileUrl = this.basicUrl + "/" + saveFileFullPath;
            }
            if (this.basicPath != null && this.basicPath.isEmpty() == false) {
                saveFileFullPath = this.basicPath + "/" + saveFileFullPath;
            }

            // Filters are chained in argument order, each wrapping the previous stream. Any
            // FileFilterException they raise propagates unchanged.
            if (fileFilters != null) {
                for (FileFilter fileFilter : fileFilters) {
                    is = fileFilter.doFilter(is, fileContentType);
                }
            }

            // An anonymous subclass whose initializer sets the content type taken from the
            // multipart file.
            ObjectMetadata objectMeta = new ObjectMetadata() {
                private static final long serialVersionUID = 1L;
                {
                    this.setContentType(fileContentType);
                }
            };
            this.s3Client.putObject(new PutObjectRequest(this.bucketName, saveFileFullPath, is, objectMeta));
            // Size is read back from the stored object, so it reflects the bytes after filtering,
            // at the cost of one extra request.
            long fileSize = this.s3Client.getObjectMetadata(this.bucketName, saveFileFullPath).getContentLength();

            UploadedFileInfo uploadedFileInfo = new UploadedFileInfo();
            uploadedFileInfo.setExtension(extension);
            uploadedFileInfo.setSaveFileName(saveFileName);
            // The reported path gets a leading slash and leaves out basicPath.
            uploadedFileInfo.setSaveFilePath("/" + saveFilePath);
            uploadedFileInfo.setOriginFileName(originFileName);
            uploadedFileInfo.setFileSize(fileSize);
            uploadedFileInfo.setFileUrl(saveFileUrl);

            return uploadedFileInfo;

        } catch (IOException e) {
            // Only I/O failures are wrapped; S3 client errors are unchecked and pass through as
            // they are.
            throw new FileUploadException(e);
        }
    }

    /**
     * 설정된 버킷의 파일을 삭제
     * @param saveFilePath 삭제할 파일 경로
     */
    @Override
    public void deleteFile(String saveFilePath) throws Exception {
        try {
            // The key is used exactly as given, with no basicPath prefix or slash trimming, so
            // callers must pass the full stored key.
            this.s3Client.deleteObject(new DeleteObjectRequest(this.bucketName, saveFilePath));
        } catch (Exception e) {
            // Every failure, including unchecked S3 errors, is rethrown wrapped in a plain
            // Exception.
            throw new Exception(e);
        }
    }
}
