/*
 * Runs LocalFileUploader with a JUnit TemporaryFolder as basicPath, uploads in-memory PNGs and
 * small byte files, and reads the stored results back from disk. Resize filters are passed as
 * trailing arguments and take effect in the order given, as the 10×15 result shows. Other tests
 * cover keeping names with numbered clashes, failed resizes leaving no file behind, and refusal of
 * an empty upload.
 */
package com.lantetra.decaplus.mulipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lantetra.decaplus.exception.FileUploadException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockMultipartFile;

/**
 * LocalFileUploader with ResizeImageFileFilter into a temporary folder.
 */
public class LocalFileUploaderTest {

    /**
     * A new folder for each test, deleted afterwards, so clash numbering never sees files from
     * another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalFileUploader uploader() {
        LocalFileUploader uploader = new LocalFileUploader();
        // The trailing slash matters because the upload path is joined onto basicPath.
        uploader.setBasicPath(folder.getRoot().getAbsolutePath() + "/");
        uploader.setBasicUrl("http://localhost:8080/files/");
        return uploader;
    }

    /**
     * A blank image of the given size; only its dimensions are checked later.
     */
    private static MockMultipartFile png(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return new MockMultipartFile("file", "photo.png", "image/png", png.toByteArray());
    }

    @Test
    public void uploadsResizedImageAndDeletesIt() throws Exception {
        MockMultipartFile image = png(40, 20);
        LocalFileUploader uploader = uploader();
        // Traced: 40×20 becomes exactly 20×30 with both sides given, then (0, 15) keeps that
        // ratio, so the width is 20 × 15 / 30 = 10. In the other order the result would be 20×30.
        UploadedFileInfo info = uploader.uploadFile(image, "images", true,
                new ResizeImageFileFilter(20, 30), new ResizeImageFileFilter(0, 15));

        File stored = new File(folder.getRoot(), "images/" + info.getSaveFileName());
        BufferedImage result = ImageIO.read(stored);
        assertEquals(10, result.getWidth());
        assertEquals(15, result.getHeight());
        assertEquals("/images", info.getSaveFilePath());
        assertEquals("png", info.getExtension());
        assertEquals("photo.png", info.getOriginFileName());
        // fileSize is the size of the uploaded original, not of the smaller stored file.
        assertEquals(image.getSize(), info.getFileSize());
        assertEquals("http://localhost:8080/files/images/" + info.getSaveFileName(), info.getFileUrl());

        // Here deleteFile is given the absolute path of the stored file.
        uploader.deleteFile(stored.getAbsolutePath());
        assertFalse(stored.exists());
    }

    @Test
    public void resizeKeepsRatioWhenOneSideIsGiven() throws Exception {
        LocalFileUploader uploader = uploader();
        // "/" stores the file directly in the root. A zero height keeps the ratio, so 40×20 at
        // width 10 gives height 5.
        UploadedFileInfo info = uploader.uploadFile(png(40, 20), "/", true, new ResizeImageFileFilter(10, 0));
        BufferedImage result = ImageIO.read(new File(folder.getRoot(), info.getSaveFileName()));
        assertEquals(10, result.getWidth());
        assertEquals(5, result.getHeight());
    }

    @Test
    public void keepsOriginalNameAndNumbersClashesUnderBasicPath() throws Exception {
        LocalFileUploader uploader = uploader();
        assertEquals("menu.csv", uploader.uploadFile(new MockMultipartFile("file", "menu.csv", "text/csv", new byte[] {1}), "bars", false).getSaveFileName());
        assertEquals("menu(1).csv", uploader.uploadFile(new MockMultipartFile("file", "menu.csv", "text/csv", new byte[] {2}), "bars", false).getSaveFileName());
        // a client's file name keeps only its last part
        assertEquals("menu(2).csv", uploader.uploadFile(new MockMultipartFile("file", "../menu.csv", "text/csv", new byte[] {3}), "bars", false).getSaveFileName());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(folder.getRoot(), "bars/menu.csv").toPath()));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(folder.getRoot(), "bars/menu(1).csv").toPath()));
    }

    @Test
    public void resizeFailsTheUploadOfWhatItCannotReadOrWrite() throws Exception {
        // Two cases: bytes that are not a PNG under an image type, and a real PNG under a
        // non-image type. Each must raise FileUploadException.
        MockMultipartFile[] files = {new MockMultipartFile("file", "note.png", "image/png", new byte[] {1}),
                new MockMultipartFile("file", "photo.png", "application/octet-stream", png(40, 20).getBytes())};
        for (MockMultipartFile file : files) {
            try {
                uploader().uploadFile(file, "docs", false, new ResizeImageFileFilter(10, 0));
                fail(file.getContentType());
            } catch (FileUploadException e) {
                // After the failure no file under the client's name may remain in docs.
                assertFalse(new File(folder.getRoot(), "docs/" + file.getOriginalFilename()).exists());
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesEmptyFile() throws Exception {
        // A zero-byte file is refused with IllegalArgumentException, not FileUploadException.
        uploader().uploadFile(new MockMultipartFile("file", "empty.txt", "text/plain", new byte[0]), "docs", true);
    }
}
