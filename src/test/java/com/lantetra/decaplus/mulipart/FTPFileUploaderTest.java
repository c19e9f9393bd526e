package com.lantetra.decaplus.mulipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lantetra.decaplus.exception.FileUploadException;

import java.io.File;
import java.nio.file.Files;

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

    private static FtpServer ftpServer;

    @BeforeClass
    public static void startServer() throws Exception {
        ftpServer = StandInServers.startFtp();
    }

    @AfterClass
    public static void stopServer() {
        ftpServer.stop();
    }

    private static FileUploader lookup(String password) throws Exception {
        Reference reference = new Reference(FTPFileUploader.class.getName());
        reference.add(new StringRefAddr("hostName", StandInServers.HOST));
        reference.add(new StringRefAddr("port", String.valueOf(StandInServers.FTP_PORT)));
        reference.add(new StringRefAddr("id", StandInServers.FTP_ID));
        reference.add(new StringRefAddr("password", password));
        reference.add(new StringRefAddr("basicUrl", "http://files.example.com/"));
        reference.add(new StringRefAddr("basicPath", "upload"));
        return (FileUploader) new FTPFileUploaderJndiFactory().getObjectInstance(reference, null, null, null);
    }

    @Test
    public void uploadsAndDeletes() throws Exception {
        byte[] content = "hello ftp".getBytes("utf-8");
        FileUploader uploader = lookup(StandInServers.FTP_PASSWORD);
        UploadedFileInfo info = uploader.uploadFile(new MockMultipartFile("file", "note.txt", "text/plain", content), "docs/", true);

        File stored = new File(StandInServers.FTP_HOME, "upload/docs/" + info.getSaveFileName());
        assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
        assertEquals("/docs", info.getSaveFilePath());
        assertEquals("txt", info.getExtension());
        assertEquals("http://files.example.com/docs/" + info.getSaveFileName(), info.getFileUrl());

        uploader.deleteFile("/upload/docs/" + info.getSaveFileName());
        assertFalse(stored.exists());
    }

    @Test
    public void keepsOriginalNameAndNumbersClashesInNewNestedPath() throws Exception {
        FileUploader uploader = lookup(StandInServers.FTP_PASSWORD);
        String path = "keep/" + System.currentTimeMillis() + "/menus";
        assertEquals("menu.csv", uploader.uploadFile(new MockMultipartFile("file", "menu.csv", "text/csv", new byte[] {1}), path, false).getSaveFileName());
        assertEquals("menu(1).csv", uploader.uploadFile(new MockMultipartFile("file", "menu.csv", "text/csv", new byte[] {2}), path, false).getSaveFileName());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(StandInServers.FTP_HOME, "upload/" + path + "/menu.csv").toPath()));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(StandInServers.FTP_HOME, "upload/" + path + "/menu(1).csv").toPath()));
    }

    @Test(expected = FileUploadException.class)
    public void wrongPasswordFails() throws Exception {
        lookup("wrong").uploadFile(new MockMultipartFile("file", "note.txt", "text/plain", new byte[] {1}), "docs", true);
    }
}
