package com.lantetra.decaplus.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Decaplus framework configuration class.<br>
 * Holds the framework settings (system.*) which Spring hands in as Properties.<br>
 * Decaplus框架的设定类<br>
 * 保存由Spring传入的框架设定值(system.*)
 */
public class Config {

    /**
     * Setting values.<br>
     * 设定值
     */
    private Properties properties;

    /**
     * @param properties setting values (e.g. &lt;util:properties location="..."/&gt;)
     */
    public Config(Properties properties) {
        this.properties = properties;
    }

    /**
     * Get all setting keys.<br>
     * 获取所有设定的键
     * @return key list
     */
    public List<String> getKeyList() {
        return new ArrayList<String>(properties.stringPropertyNames());
    }

    /**
     * Get a setting value.<br>
     * 获取设定值
     * @param key setting key
     * @return setting value, null when not defined
     */
    public String getString(String key) {
        return properties.getProperty(key);
    }

    /**
     * Get a setting value as boolean.<br>
     * 获取boolean型的设定值
     * @param key setting key
     * @return true when the value is "true", otherwise false
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }
}
