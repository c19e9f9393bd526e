/*
 * Builds an S3FileUploader from a JNDI Reference by scanning its address entries for credentials,
 * bucket name, base URL, base path and region. Once the loop ends it calls the constructor, then
 * sets the base URL and path.
 */
package com.lantetra.decaplus.mulipart;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class S3FileUploaderJndiFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {

        S3FileUploader s3FileUploader = null;
        Region region = null;
        String accessKey = null;
        String secretKey = null;
        String bucketName = null;
        String basicUrl = null;
        String basicPath = null;

        // Expects obj to be a Reference, and reads each entry's content as a String.
        Reference ref = (Reference) obj;
        Enumeration addrs = ref.getAll();

        while (addrs.hasMoreElements()) {
            RefAddr addr = (RefAddr) addrs.nextElement();
            String type = addr.getType();
            String value = (String) addr.getContent();

            // Unknown entry types are skipped. If a type repeats, the later entry overwrites the
            // earlier one.
            if (type.equals("accessKey")) {
                accessKey = value;
            } else if (type.equals("secretKey")) {
                secretKey = value;
            } else if (type.equals("bucketName")) {
                bucketName = value;
            } else if (type.equals("basicUrl")) {
                basicUrl = value;
            } else if (type.equals("basicPath")) {
                basicPath = value;
            } else if (type.equals("region")) {
                // The name is matched case-insensitively against the Regions constant names, so
                // "us_east_1" matches US_EAST_1. If nothing matches, region stays null.
                for (Regions item : Regions.values()) {
                    if (item.name().equalsIgnoreCase(value)) {
                        region = Region.getRegion(item);
                    }
                }
            }
        }

        // Any entry that was absent reaches the constructor or setters as null.
        s3FileUploader = new S3FileUploader(region, accessKey, secretKey, bucketName);
        s3FileUploader.setBasicUrl(basicUrl);
        s3FileUploader.setBasicPath(basicPath);

        return s3FileUploader;
    }
}
