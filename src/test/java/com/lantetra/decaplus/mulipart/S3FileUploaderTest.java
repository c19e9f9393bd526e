/*
 * Builds one S3FileUploader for the whole class through S3FileUploaderJndiFactory from a
 * Reference, against an S3Proxy server that StandInServers starts. Uploaded objects are checked as
 * files in the proxy's store folder, which has one subfolder per bucket. The uploader and the
 * store are shared by all tests, so each test uses its own folder or file name and none depends on
 * the order the tests run in.
 */
package com.lantetra.decaplus.mulipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.gaul.s3proxy.S3Proxy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

import stubs.StandInServers;

/**
 * S3FileUploader built as Tomcat builds it, against the stand-in S3 server of stubs/.
 */
public class S3FileUploaderTest {

    private static S3Proxy s3Proxy;
    private static FileUploader uploader;

    @BeforeClass
    public static void startServer() throws Exception {
        // Both properties are set before the factory builds the client, so the SDK reads them; the
        // first turns off TLS certificate checks.
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        s3Proxy = StandInServers.startS3();
        Reference reference = new Reference(S3FileUploader.class.getName());
        // The region is passed in lower case.
        reference.add(new StringRefAddr("region", StandInServers.S3_REGION.toLowerCase()));
        reference.add(new StringRefAddr("accessKey", StandInServers.S3_ACCESS_KEY));
        reference.add(new StringRefAddr("secretKey", StandInServers.S3_SECRET_KEY));
        reference.add(new StringRefAddr("bucketName", StandInServers.S3_BUCKET));
        reference.add(new StringRefAddr("basicUrl", "https://cdn.example.com/"));
        // basicPath has slashes on both sides, yet stored keys start with "upload/" and no leading
        // slash, as stored() shows.
        reference.add(new StringRefAddr("basicPath", "/upload/"));
        uploader = (FileUploader) new S3FileUploaderJndiFactory().getObjectInstance(reference, null, null, null);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        s3Proxy.stop();
    }

    /**
     * An object key maps to the file store/bucket/key.
     */
    private static File stored(String key) {
        return new File(new File(StandInServers.S3_STORE, StandInServers.S3_BUCKET), key);
    }

    @Test
    public void uploadsUnderUniqueName() throws Exception {
        byte[] content = "hello s3".getBytes("utf-8");
        UploadedFileInfo info = uploader.uploadFile(new MockMultipartFile("file", "note.txt", "text/plain", content), "/docs", true);

        assertArrayEquals(content, Files.readAllBytes(stored("upload/docs/" + info.getSaveFileName()).toPath()));
        // With true the save name is generated, so it differs from the client's name.
        assertFalse(info.getSaveFileName().equals("note.txt"));
        assertEquals("/docs", info.getSaveFilePath());
        assertEquals(content.length, info.getFileSize());
        assertEquals("https://cdn.example.com/docs/" + info.getSaveFileName(), info.getFileUrl());
    }

    @Test
    public void uploadsIntoBasicPathItselfUnderTheBaseName() throws Exception {
        // "/" stores directly under basicPath, and "../top.txt" keeps only "top.txt", so the URL
        // has no folder part.
        UploadedFileInfo info = uploader.uploadFile(new MockMultipartFile("file", "../top.txt", "text/plain", new byte[] {3}), "/", false);
        assertEquals("top.txt", info.getSaveFileName());
        assertEquals("https://cdn.example.com/top.txt", info.getFileUrl());
        assertArrayEquals(new byte[] {3}, Files.readAllBytes(stored("upload/top.txt").toPath()));
    }

    @Test
    public void keepsOriginalNameThenNumbersItAndDeletes() throws Exception {
        MockMultipartFile file = new MockMultipartFile("file", "photo.txt", "text/plain", new byte[] {1, 2});
        assertEquals("photo.txt", uploader.uploadFile(file, "albums", false).getSaveFileName());
        // The same name in the same folder becomes photo(1).txt, while photo.txt stays in place.
        assertEquals("photo(1).txt", uploader.uploadFile(file, "albums", false).getSaveFileName());

        // deleteFile takes the full object key, including basicPath but with no leading slash.
        uploader.deleteFile("upload/albums/photo.txt");
        assertFalse(stored("upload/albums/photo.txt").exists());
    }
}
