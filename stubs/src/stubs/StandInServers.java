/*
 * Stand-in servers for trying FTPFileUploader and S3FileUploader on this machine.
 * Not part of Decaplus: the real work is handed on to Apache FtpServer (one user and a home folder with upload/)
 * and S3Proxy (a file-system store, one set of credentials and one bucket, served over HTTPS with a
 * self-signed keystore made by keytool). Both bind 127.0.0.1 only.
 * The tests start and stop them; "mvn -B test-compile exec:java" starts both and keeps them up until stopped.
 */
package stubs;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

public class StandInServers {

    public static final String HOST = "127.0.0.1";
    public static final File DATA_DIR = new File("target/stand-in");

    public static final int FTP_PORT = 2121;
    public static final String FTP_ID = "decaplus";
    public static final String FTP_PASSWORD = "decaplus-ftp";
    public static final File FTP_HOME = new File(DATA_DIR, "ftp");

    // S3FileUploader names only a region: stubs/resources/com/amazonaws/regions/override/regions.xml
    // points this region's S3 endpoint at the stand-in.
    public static final String S3_REGION = "AP_NORTHEAST_2";
    public static final int S3_PORT = 8443;
    public static final String S3_ACCESS_KEY = "decaplus-access";
    public static final String S3_SECRET_KEY = "decaplus-secret";
    public static final String S3_BUCKET = "decaplus-bucket";
    public static final File S3_STORE = new File(DATA_DIR, "s3");

    public static FtpServer startFtp() throws Exception {
        // the storage root that the uploaders' basicPath names
        new File(FTP_HOME, "upload").mkdirs();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(HOST);
        listenerFactory.setPort(FTP_PORT);
        DataConnectionConfigurationFactory dataConnection = new DataConnectionConfigurationFactory();
        dataConnection.setPassiveAddress(HOST);
        dataConnection.setPassivePorts("2122-2131");
        listenerFactory.setDataConnectionConfiguration(dataConnection.createDataConnectionConfiguration());
        serverFactory.addListener("default", listenerFactory.createListener());

        BaseUser user = new BaseUser();
        user.setName(FTP_ID);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(FTP_HOME.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        serverFactory.getUserManager().save(user);

        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }

    public static S3Proxy startS3() throws Exception {
        // The store is wiped and the bucket re-created on every start, so it always begins empty.
        // Objects in a real Amazon S3 bucket persist across restarts.
        FileUtils.deleteDirectory(S3_STORE);
        S3_STORE.mkdirs();
        Properties properties = new Properties();
        properties.setProperty("jclouds.filesystem.basedir", S3_STORE.getAbsolutePath());
        BlobStore blobStore = ContextBuilder.newBuilder("filesystem")
                .overrides(properties)
                .build(BlobStoreContext.class)
                .getBlobStore();
        blobStore.createContainerInLocation(null, S3_BUCKET);

        File keyStore = new File(DATA_DIR, "keystore.jks");
        if (!keyStore.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=IP:" + HOST,
                    "-keystore", keyStore.getPath(), "-storetype", "JKS", "-storepass", "password", "-keypass", "password")
                    .inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }

        S3Proxy s3Proxy = S3Proxy.builder()
                .blobStore(blobStore)
                .secureEndpoint(URI.create("https://" + HOST + ":" + S3_PORT))
                .keyStore(keyStore.getAbsolutePath(), "password")
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, S3_ACCESS_KEY, S3_SECRET_KEY)
                .build();
        s3Proxy.start();
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        return s3Proxy;
    }

    public static void main(String[] args) throws Exception {
        startFtp();
        startS3();
        System.out.println("Stand-in FTP server: ftp://" + HOST + ":" + FTP_PORT + " (" + FTP_ID + "/" + FTP_PASSWORD + ", home "
                + FTP_HOME.getAbsolutePath() + ")");
        System.out.println("Stand-in S3 server: https://" + HOST + ":" + S3_PORT + " (bucket " + S3_BUCKET + ", store "
                + S3_STORE.getAbsolutePath() + "). Stop with Ctrl-C.");
        Thread.currentThread().join();
    }
}
