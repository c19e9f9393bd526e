/*
 * Decodes an image from the stream, scales it to the configured size and re-encodes it in a format
 * chosen from the content type. The result is returned as an in-memory stream. When only one
 * target dimension is positive, the other is derived from the source aspect ratio.
 */
package com.lantetra.decaplus.mulipart;

import com.lantetra.decaplus.exception.FileFilterException;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ResizeImageFileFilter implements FileFilter{
	
	/**
	 * A value of zero or less means this dimension is computed from the other one.
	 */
	private int resizeWidth = 0;
	private int resizeHeight = 0;
	
	public ResizeImageFileFilter(int resizeWidth, int resizeHeight) {
		// At least one dimension must be positive; otherwise no target size can be derived.
		if(resizeWidth <= 0 && resizeHeight <= 0)
			throw new IllegalArgumentException("Both parameters resizeWidth and resizeHeight are zero or less.");
		
		this.resizeWidth = resizeWidth;
		this.resizeHeight = resizeHeight;
	}
	
	private String getFormatName(String fileContentType) {
		String formatName = null;
		
		// Matched against the uppercased content type: "image/jpeg" becomes "IMAGE/JPEG", which
		// yields "JPG". Unmatched types return null, which later fails the write.
		if(fileContentType.indexOf("JPG") >= 0 || fileContentType.indexOf("JPEG") > 0)
			formatName = "JPG";
		else if(fileContentType.indexOf("GIF") >= 0)
			formatName = "GIF";
		else if(fileContentType.indexOf("PNG") >= 0)
			formatName = "PNG";
		else if(fileContentType.indexOf("BMP") >= 0)
			formatName = "BMP";
		else if(fileContentType.indexOf("HEIF") >= 0)
			formatName = "HEIF";
		
		return formatName;
	}

	@Override
	public InputStream doFilter(InputStream sourceInputStream, String fileContentType) 
			throws FileFilterException {
		
		BufferedImage sourceImage = null;
		BufferedImage thumbnailImage = null;
		Image thumbnail = null;
		ByteArrayInputStream byteArrayInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		String formatName = null;
		
		int originWidth = 0;
		int originHeight = 0;
		
		int finalResizeWidth = 0;
		int finalResizeHeight = 0;
		
		if(sourceInputStream == null)
			throw new IllegalArgumentException("Parameter sourceInputStream is null.");
		if(fileContentType == null || fileContentType.isEmpty())
			throw new IllegalArgumentException("Parameter fileContentType is null or empty.");
		
		try {
			// ImageIO.read returns null when no registered reader can decode the bytes, which is
			// checked below.
			sourceImage = ImageIO.read(sourceInputStream);
			fileContentType = fileContentType.toUpperCase();
			formatName = getFormatName(fileContentType);
			if(sourceImage == null)
				throw new FileFilterException("Can not read the image. (" + fileContentType + ")");
			
			originWidth = sourceImage.getWidth(null);
			originHeight = sourceImage.getHeight(null);
			
			// 한쪽 크기만 지정되면 원본 비율을 유지한다.
			if(resizeWidth <= 0)
				finalResizeWidth = originWidth * resizeHeight / originHeight;
			else
				finalResizeWidth = resizeWidth;
				
			// For 800x600 with width 200 and height 0, the height is 600*200/800 = 150. When both
			// sizes are set, the image is stretched without keeping the ratio.
			if(resizeHeight <= 0)
				finalResizeHeight = originHeight * resizeWidth / originWidth;
			else
				finalResizeHeight = resizeHeight;
				
			thumbnail = sourceImage.getScaledInstance(finalResizeWidth, finalResizeHeight, Image.SCALE_SMOOTH);
			byteArrayOutputStream = new ByteArrayOutputStream();
            // An RGB canvas drops any alpha channel from the scaled image.
            thumbnailImage = new BufferedImage(thumbnail.getWidth(null), thumbnail.getHeight(null), BufferedImage.TYPE_INT_RGB);
            thumbnailImage.getGraphics().drawImage(thumbnail, 0, 0 , null);
            // ImageIO.write returns false when no writer exists for the format name.
            if(formatName == null || !ImageIO.write(thumbnailImage, formatName, byteArrayOutputStream))
            	throw new FileFilterException("Can not write the image. (" + fileContentType + ")");
              
            // The whole encoded image is held in memory.
            byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
		} catch (IOException e) {
			throw new FileFilterException(e);
		} finally {
			try {
				// The source stream is closed here, so callers must not reuse it.
				if(sourceInputStream != null) sourceInputStream.close();
				if(byteArrayOutputStream != null) byteArrayOutputStream.close();
			} catch (IOException e) {
				new FileFilterException(e);
			}
		}
		
		return byteArrayInputStream;
	}
}
