/*
 * Draws a 40×20 picture of four coloured quadrants and stores it turned or mirrored as each of the
 * eight EXIF orientations requires. It writes that picture as a JPEG, with a hand-built Exif
 * segment carrying the orientation, and checks that ExifImageFileFilter returns the upright 40×20
 * picture every time. Pixels are matched to the nearest quadrant colour because JPEG compression
 * shifts colour values. A second test checks that a non-image content type passes through byte for
 * byte.
 */
package com.lantetra.decaplus.mulipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * ExifImageFileFilter over JPEGs tagged with each EXIF orientation.
 */
public class ExifImageFileFilterTest {

    /**
     * Width and height differ, so a missed side swap for orientations 5 to 8 shows up as a wrong
     * size.
     */
    private static final int W = 40;
    private static final int H = 20;
    /**
     * Index order as upright() uses it: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    private static final Color[] QUADRANTS = {Color.RED, Color.BLUE, Color.GREEN, Color.WHITE};

    // upright: red and blue over green and white
    private static Color upright(int x, int y) {
        // For example (30, 15): y >= 10 gives 2 and x >= 20 gives 1, so index 3, WHITE.
        return QUADRANTS[(y < H / 2 ? 0 : 2) + (x < W / 2 ? 0 : 1)];
    }

    // the stored image whose orientation tag turns it back to the upright one
    private static byte[] taggedJpeg(int orientation) throws Exception {
        // Orientations 5 to 8 transpose the picture, so the stored image is 20 wide and 40 tall.
        boolean swap = orientation >= 5;
        BufferedImage stored = new BufferedImage(swap ? H : W, swap ? W : H, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                // Row orientation - 1 gives where upright pixel (x, y) is stored; for orientation
                // 3, (0, 0) lands at (39, 19), which is the picture turned by 180 degrees.
                int[][] at = {{x, y}, {W - 1 - x, y}, {W - 1 - x, H - 1 - y}, {x, H - 1 - y},
                        {y, x}, {y, W - 1 - x}, {H - 1 - y, W - 1 - x}, {H - 1 - y, x}};
                stored.setRGB(at[orientation - 1][0], at[orientation - 1][1], upright(x, y).getRGB());
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // ImageIO writes a plain JPEG with no Exif data, so the orientation comes only from the
        // segment added below.
        ImageIO.write(stored, "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        // APP1 Exif segment: big-endian TIFF header, IFD0 with one entry, Orientation (0x0112, SHORT)
        byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream tagged = new ByteArrayOutputStream();
        // The segment goes right after the two-byte start-of-image marker that opens every JPEG,
        // and the rest of the encoded image follows unchanged.
        tagged.write(plain, 0, 2);
        tagged.write(app1);
        tagged.write(plain, 2, plain.length - 2);
        return tagged.toByteArray();
    }

    /**
     * Sum of absolute RGB differences to each quadrant colour; on a tie the strict < keeps the
     * earlier colour.
     */
    private static Color nearest(int rgb) {
        Color pixel = new Color(rgb);
        Color best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Color color : QUADRANTS) {
            int distance = Math.abs(color.getRed() - pixel.getRed()) + Math.abs(color.getGreen() - pixel.getGreen())
                    + Math.abs(color.getBlue() - pixel.getBlue());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = color;
            }
        }
        return best;
    }

    @Test
    public void handsAFileThatIsNotAnImageBackOpen() throws Exception {
        byte[] pdf = "%PDF-1.4".getBytes("utf-8");
        // The assertion needs the returned stream to give back all eight bytes from the start,
        // even though they are not an image.
        InputStream result = new ExifImageFileFilter().doFilter(new BufferedInputStream(new ByteArrayInputStream(pdf)), "application/pdf");
        assertArrayEquals(pdf, IOUtils.toByteArray(result));
    }

    @Test
    public void turnsEveryOrientationUpright() throws Exception {
        for (int orientation = 1; orientation <= 8; orientation++) {
            BufferedImage result = ImageIO.read(new ExifImageFileFilter().doFilter(
                    new ByteArrayInputStream(taggedJpeg(orientation)), "image/jpeg"));
            String message = "orientation " + orientation;
            assertEquals(message, W, result.getWidth());
            assertEquals(message, H, result.getHeight());
            // Sample points sit two pixels in from each edge, away from the quadrant borders where
            // JPEG blurs colours; for example (37, 17) must come out WHITE.
            int[][] corners = {{2, 2}, {W - 3, 2}, {2, H - 3}, {W - 3, H - 3}};
            for (int[] corner : corners) {
                assertEquals(message + " at " + corner[0] + "," + corner[1],
                        upright(corner[0], corner[1]), nearest(result.getRGB(corner[0], corner[1])));
            }
        }
    }
}
