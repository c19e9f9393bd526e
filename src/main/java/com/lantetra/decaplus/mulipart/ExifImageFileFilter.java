/*
 * Rotates or flips uploaded images so that their pixels match their EXIF orientation tag. doFilter
 * upper-cases the content type and maps it to an ImageIO format name through getFormatName. For
 * images, it buffers the whole upload in memory, reads metadata from one copy of the bytes and
 * decodes pixels from another. It then applies an AffineTransform chosen by orientation 2 to 8 and
 * re-encodes the result in the same format. Other content types are passed through untouched, and
 * failures from the metadata library or from I/O are wrapped in FileFilterException.
 */
package com.lantetra.decaplus.mulipart;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.bmp.BmpHeaderDirectory;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.gif.GifImageDirectory;
import com.drew.metadata.heif.HeifDirectory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.drew.metadata.png.PngDirectory;
import com.lantetra.decaplus.exception.FileFilterException;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ExifImageFileFilter implements FileFilter {
	
    
    /*
     * Map the upper-cased content type to an ImageIO format name, or null if not a supported image.
     */
    private String getFormatName(String fileContentType) {
    	
    		String formatName = null;
    		
        // Matching is by substring and the first branch that matches wins, so "image/jpeg"
        // (upper-cased to "IMAGE/JPEG") yields "JPG", and "image/heic" matches no branch and
        // yields null.
        if(fileContentType.indexOf("JPG") >= 0 || fileContentType.indexOf("JPEG") >= 0 ) {
        		formatName = "JPG";
        } else if(fileContentType.indexOf("GIF") >= 0 ) {
        		formatName = "GIF";
        } else if(fileContentType.indexOf("PNG") >= 0 ) {
        		formatName = "PNG";
        } else if(fileContentType.indexOf("BMP") >= 0 ) {
        		formatName = "BMP";
        } else if(fileContentType.indexOf("HEIF") >= 0 ) {
        		formatName = "HEIF";
        }
        
        return formatName ;
        
    }
    
    /* 
     *  (non-Javadoc)
     * @see com.lantetra.decaplus.mulipart.FileFilter#doFilter(java.io.InputStream, java.lang.String)
     */
    public InputStream doFilter(InputStream sourceInputStream, String fileContentType) throws FileFilterException {
        
        ByteArrayInputStream byteArrayInputStream = null;
    	ByteArrayOutputStream byteArrayOutputStream = null ;
        ByteArrayInputStream sourceInputStreamForMetadataRead = null ;
        ByteArrayInputStream sourceInputStreamForImageRotateProc = null ;
        ByteArrayOutputStream tempOutputStream = null ;
    	
        // Both argument checks sit outside the try block, so their IllegalArgumentException is not
        // wrapped and the finally block does not run for them.
        if(sourceInputStream == null) {
            throw new IllegalArgumentException("Parameter sourceInputStream is null.");
        }
        
        if(fileContentType == null || fileContentType.isEmpty()) {
            throw new IllegalArgumentException("Parameter fileContentType is null or empty.");
        }
        
        try {
        		
            // Get file images metadata
            int width = 0 ;
            int height = 0 ;
            String formatName = null ;
            
            byte[] buffer = new byte[1024];
            int length = 0 ;
            
        		// getFormatName only looks for upper-case tokens, so the type must be upper-cased
        		// before the call.
        		fileContentType = fileContentType.toUpperCase();
        		formatName = this.getFormatName(fileContentType);
           
        		// Every non-null result of getFormatName is one of these five names, so this test
        		// only separates image types from everything else.
        		if(formatName != null && (formatName.equals("JPG") || formatName.equals("GIF") || formatName.equals("PNG") || formatName.equals("BMP") || formatName.equals("HEIF"))) {
        			
        			tempOutputStream = new ByteArrayOutputStream();
	            // Reads until read returns -1, copying each chunk of at most 1024 bytes; the whole
	            // file is held in memory, so memory use grows with the upload size.
	            while((length = sourceInputStream.read(buffer)) > -1) {
	            		tempOutputStream.write(buffer, 0, length);
	            }
	            tempOutputStream.flush();
	            
	            // Two independent streams over the same bytes are needed because reading the
	            // metadata consumes its stream, while ImageIO.read must start again from the first
	            // byte.
	            sourceInputStreamForMetadataRead = new ByteArrayInputStream(tempOutputStream.toByteArray());
	            sourceInputStreamForImageRotateProc = new ByteArrayInputStream(tempOutputStream.toByteArray());
	            
	            Metadata imageMetadata = ImageMetadataReader.readMetadata(sourceInputStreamForMetadataRead);
	            
	            // Images without an EXIF orientation tag are returned unchanged.
	        		ExifIFD0Directory exifDirectory = imageMetadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
	        		if(exifDirectory == null || !exifDirectory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
	        			return sourceInputStreamForImageRotateProc;
	        		}
	            
	            if("JPG".equals(formatName)) {
	            		JpegDirectory jpegDirectory = imageMetadata.getFirstDirectoryOfType(JpegDirectory.class);
	            		width = jpegDirectory.getImageWidth() ;
	            		height = jpegDirectory.getImageHeight() ;
	            } else if("GIF".equals(formatName)) {
	            		GifImageDirectory gifDirectory =  imageMetadata.getFirstDirectoryOfType(GifImageDirectory.class);
	            		width = gifDirectory.getInt(GifImageDirectory.TAG_WIDTH);
	            		height = gifDirectory.getInt(GifImageDirectory.TAG_HEIGHT);
	            } else if("PNG".equals(formatName)) {
	            		PngDirectory pngDirectory =  imageMetadata.getFirstDirectoryOfType(PngDirectory.class);
	            		width = pngDirectory.getInt(PngDirectory.TAG_IMAGE_WIDTH);
	            		height = pngDirectory.getInt(PngDirectory.TAG_IMAGE_HEIGHT);
	            } else if("BMP".equals(formatName)) {
	            		BmpHeaderDirectory bmpDirectory = imageMetadata.getFirstDirectoryOfType(BmpHeaderDirectory.class);
	            		width = bmpDirectory.getInt(BmpHeaderDirectory.TAG_IMAGE_WIDTH);
	            		height = bmpDirectory.getInt(BmpHeaderDirectory.TAG_IMAGE_HEIGHT);
	            } else if("HEIF".equals(formatName)) {
	            		HeifDirectory heifDirectory = imageMetadata.getFirstDirectoryOfType(HeifDirectory.class);
	            		width = heifDirectory.getInt(HeifDirectory.TAG_IMAGE_WIDTH);
	            		height = heifDirectory.getInt(HeifDirectory.TAG_IMAGE_HEIGHT);
	            }
	            
	        		// getInt throws MetadataException if the tag cannot be read as an int; that
	        		// exception is wrapped further down.
	        		int orientation = exifDirectory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
	    	        // Orientation 1 means the image is already upright; the returned stream has
	    	        // not been read, so it still starts at byte 0.
	    	        if(orientation == 1) { 
	            		return sourceInputStreamForImageRotateProc ;
	    	        }
	    	        
	    	        // The target image size follows the decoded image, not the metadata values.
	    	        BufferedImage image = ImageIO.read(sourceInputStreamForImageRotateProc);
	    	        // ImageIO.read returns null when no installed reader accepts the bytes.
	    	        if(image == null) {
	    	        		throw new FileFilterException("Can not read the image. (" + fileContentType + ")");
	    	        }
	    	        width = image.getWidth();
	    	        height = image.getHeight();
	    	        
	    	        // Each translate moves the turned or mirrored image back into positive
	    	        // coordinates. For orientation 3 on a 400x300 image, the point (0,0) maps to
	    	        // (400,300) and the point (400,300) maps to (0,0).
	    	        AffineTransform atf = new AffineTransform();
	        		
	    	        if(orientation == 2) {
	                atf.scale(-1.0, 1.0); 
	                atf.translate(-width, 0); 
	            } else if(orientation == 3) {
	                atf.translate(width, height) ;
	                atf.rotate(Math.PI) ;
	            } else if(orientation == 4) {
	                atf.scale(1.0, -1.0); 
	                atf.translate(0, -height); 
	            } else if(orientation == 5) { 
	                atf.rotate(-Math.PI / 2) ;
	                atf.scale(-1.0, 1.0); 
	            } else if(orientation == 6) {
	                // With 400x300, the point (0,0) goes to (300,0) and (0,300) goes to (0,0), so
	                // the result spans 300 wide and 400 high.
	                atf.translate(height, 0) ;
	                atf.rotate(Math.PI / 2);
	            } else if(orientation == 7) { 
	                atf.scale(-1.0, 1.0);
	                atf.translate(-height, 0);
	                atf.translate(0, width); 
	                atf.rotate(3 * Math.PI / 2); 
	            } else if(orientation == 8) { 
	                atf.translate(0, width); 
	                atf.rotate(3 * Math.PI / 2); 
	            }
	    	        
	    	        // Orientations 5 to 8 include a quarter turn, so the output canvas swaps width
	    	        // and height; for example, 400x300 becomes 300x400.
	    	        if(orientation == 5 || orientation == 6 || orientation == 7 || orientation == 8) { 
	            		int tempWidth = width ;
	            		width = height ;
	            		height = tempWidth ;
	            }
	        		
	            // The filter draws into this canvas, which has the source's image type; bilinear
	            // interpolation smooths the resampled pixels.
	            BufferedImage afterImage = new BufferedImage(width, height, image.getType());
	            AffineTransformOp rotateOp = new AffineTransformOp(atf, AffineTransformOp.TYPE_BILINEAR); 
	            BufferedImage rotatedImage = rotateOp.filter(image, afterImage);
	            
	            byteArrayOutputStream = new ByteArrayOutputStream();
	            // The image is written with the same format name, so the output format matches the
	            // declared content type.
	            ImageIO.write(rotatedImage, formatName, byteArrayOutputStream);
	            byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
	            
        } else {
        			// Non-image types get the caller's own stream back, unread.
        			return sourceInputStream;
    		}
        
        
        } catch (MetadataException e) {
            // Library and I/O failures are all reported to the caller as FileFilterException.
            throw new FileFilterException(e);
        } catch (ImageProcessingException e) {
            throw new FileFilterException(e);
        } catch (IOException e) {
            throw new FileFilterException(e);
        } finally {
            
            try {
                
                // Closing a ByteArrayOutputStream has no effect on its bytes, which were already
                // copied into byteArrayInputStream.
                if(byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                
                // A stream handed back unread (not an image) stays open.
                if(sourceInputStream != null && tempOutputStream != null) {
                		// tempOutputStream is non-null only once the source has been read into
                		// memory. The caller's stream is therefore closed for every image,
                		// including the early returns, because finally runs before those returns
                		// complete.
                		sourceInputStream.close();
                }
                
                // The metadata copy is no longer needed; the other copy is left open because it
                // may be the stream returned.
                if(sourceInputStreamForMetadataRead != null) {
                		sourceInputStreamForMetadataRead.close();
                }
                
            } catch (IOException e) {
                new FileFilterException(e);
            }
            
        }
        
        // Reached only after a rotation or flip, and holds the re-encoded image bytes.
        return byteArrayInputStream;
    	
    }

}
