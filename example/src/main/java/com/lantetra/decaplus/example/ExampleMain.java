package com.lantetra.decaplus.example;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the example web application on embedded Tomcat with JNDI naming, at http://127.0.0.1:8080
 */
public class ExampleMain {

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        tomcat.setPort(8080);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.enableNaming();
        // the webapp loads its classes from this class path (mvn exec:java runs in Maven's own JVM)
        tomcat.getServer().setParentClassLoader(ExampleMain.class.getClassLoader());

        File webapp = new File("src/main/webapp").getAbsoluteFile();
        Context context = tomcat.addWebapp("", webapp.getPath());
        // embedded Tomcat does not deploy META-INF/context.xml by itself
        context.setConfigFile(new File(webapp, "META-INF/context.xml").toURI().toURL());

        tomcat.start();
        tomcat.getServer().await();
    }
}
