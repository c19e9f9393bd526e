/*
 * Builds an FTPFileUploader through FTPFileUploaderJndiFactory from a javax.naming.Reference, as a
 * JNDI resource is built. It uploads to and deletes from an FTP server that StandInServers starts
 * once for the class, and it checks the stored files directly on disk under FTP_HOME. The tests
 * cover the returned UploadedFileInfo, keeping the original name with numbered clashes, uploading
 * again after a server restart, eight concurrent uploads through one uploader, and a failing
 * login. The server field is static and is replaced by the restart test.
 */
package com.lantetra.decaplus.mulipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lantetra.decaplus.exception.FileUploadException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

import stubs.StandInServers;

/**
 * FTPFileUploader built as Tomcat builds it, against the stand-in FTP server of stubs/.
 */
public class FTPFileUploaderTest {

    /**
     * Reassigned by uploadsAgainAfterTheServerRestarts, so stopServer stops whichever server is
     * running last.
     */
    private static FtpServer ftpServer;

    @BeforeClass
    public static void startServer() throws Exception {
        ftpServer = StandInServers.startFtp();
    }

    @AfterClass
    public static void stopServer() {
        ftpServer.stop();
    }

    /**
     * Each setting is a StringRefAddr, so the port is passed as text. The password is a parameter
     * so that wrongPasswordFailsAtLoginEachTime can build an uploader with a bad one.
     */
    private static FileUploader lookup(String password) throws Exception {
        Reference reference = new Reference(FTPFileUploader.class.getName());
        reference.add(new StringRefAddr("hostName", StandInServers.HOST));
        reference.add(new StringRefAddr("port", String.valueOf(StandInServers.FTP_PORT)));
        reference.add(new StringRefAddr("id", StandInServers.FTP_ID));
        reference.add(new StringRefAddr("password", password));
        // basicUrl prefixes getFileUrl. basicPath is the folder under FTP_HOME where uploads land,
        // as the "upload/..." file paths below show.
        reference.add(new StringRefAddr("basicUrl", "http://files.example.com/"));
        reference.add(new StringRefAddr("basicPath", "upload"));
        return (FileUploader) new FTPFileUploaderJndiFactory().getObjectInstance(reference, null, null, null);
    }

    @Test
    public void uploadsAndDeletes() throws Exception {
        byte[] content = "hello ftp".getBytes("utf-8");
        FileUploader uploader = lookup(StandInServers.FTP_PASSWORD);
        // With true the uploader picks the save name, so the name is read back from info; with
        // false it keeps the client's name.
        UploadedFileInfo info = uploader.uploadFile(new MockMultipartFile("file", "note.txt", "text/plain", content), "docs/", true);

        File stored = new File(StandInServers.FTP_HOME, "upload/docs/" + info.getSaveFileName());
        assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
        // The trailing slash of "docs/" is dropped and a leading one added, giving "/docs".
        assertEquals("/docs", info.getSaveFilePath());
        assertEquals("txt", info.getExtension());
        assertEquals("http://files.example.com/docs/" + info.getSaveFileName(), info.getFileUrl());

        // deleteFile takes the server path including basicPath, not the path relative to it.
        uploader.deleteFile("/upload/docs/" + info.getSaveFileName());
        assertFalse(stored.exists());
    }

    @Test
    public void keepsOriginalNameAndNumbersClashesInNewNestedPath() throws Exception {
        FileUploader uploader = lookup(StandInServers.FTP_PASSWORD);
        // The current time makes a new three-level folder on each run, so the first upload meets
        // no clash and the folders have to be created.
        String path = "keep/" + System.currentTimeMillis() + "/menus";
        assertEquals("menu.csv", uploader.uploadFile(new MockMultipartFile("file", "menu.csv", "text/csv", new byte[] {1}), path, false).getSaveFileName());
        // A second file of the same name becomes menu(1).csv, and the first file keeps its own
        // bytes, as checked below.
        assertEquals("menu(1).csv", uploader.uploadFile(new MockMultipartFile("file", "menu.csv", "text/csv", new byte[] {2}), path, false).getSaveFileName());
        // a client's file name keeps only its last part
        assertEquals("menu(2).csv", uploader.uploadFile(new MockMultipartFile("file", "../menu.csv", "text/csv", new byte[] {3}), path, false).getSaveFileName());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(StandInServers.FTP_HOME, "upload/" + path + "/menu.csv").toPath()));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(StandInServers.FTP_HOME, "upload/" + path + "/menu(1).csv").toPath()));
    }

    @Test
    public void uploadsAgainAfterTheServerRestarts() throws Exception {
        FileUploader uploader = lookup(StandInServers.FTP_PASSWORD);
        MockMultipartFile file = new MockMultipartFile("file", "note.txt", "text/plain", new byte[] {1});
        // The uploader is used once before the restart, so the second upload runs after the server
        // it first reached has gone and must still succeed.
        uploader.uploadFile(file, "docs", true);
        ftpServer.stop();
        ftpServer = StandInServers.startFtp();
        String name = uploader.uploadFile(file, "docs", true).getSaveFileName();
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(StandInServers.FTP_HOME, "upload/docs/" + name).toPath()));
    }

    @Test
    public void concurrentUploadsThroughOneUploaderAllLand() throws Exception {
        FileUploader uploader = lookup(StandInServers.FTP_PASSWORD);
        // Four threads for eight uploads, so uploads overlap on the one uploader instance.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<UploadedFileInfo>> uploads = new ArrayList<Future<UploadedFileInfo>>();
        for (int i = 0; i < 8; i++) {
            MockMultipartFile file = new MockMultipartFile("file", "note.txt", "text/plain", new byte[] {(byte) i});
            // Each file holds its own index as its single byte, so reading a name back checks that
            // each future's name points to that upload's own content.
            uploads.add(pool.submit(() -> uploader.uploadFile(file, "together", true)));
        }
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < 8; i++) {
            String name = uploads.get(i).get().getSaveFileName();
            names.add(name);
            assertArrayEquals(new byte[] {(byte) i}, Files.readAllBytes(new File(StandInServers.FTP_HOME, "upload/together/" + name).toPath()));
        }
        pool.shutdown();
        // Eight distinct names means no two concurrent uploads got the same save name.
        assertEquals(8, names.size());
    }

    @Test
    public void wrongPasswordFailsAtLoginEachTime() throws Exception {
        FileUploader uploader = lookup("wrong");
        // The second attempt must fail the same way as the first, with an IllegalAccessException
        // as the cause.
        for (int i = 0; i < 2; i++) {
            try {
                uploader.uploadFile(new MockMultipartFile("file", "note.txt", "text/plain", new byte[] {1}), "docs", true);
                fail();
            } catch (FileUploadException e) {
                assertTrue(e.getCause() instanceof IllegalAccessException);
            }
        }
    }
}
