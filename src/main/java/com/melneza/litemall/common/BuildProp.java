/*
 * Reads the system image's build.prop file once into a Properties table when an instance is built
 * through create(), then answers key lookups from that snapshot; a failed read surfaces as
 * IOException.
 */
package com.melneza.litemall.common;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildProp {
    private final Properties properties;

    private BuildProp() throws IOException {
        properties = new Properties();
        FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public static BuildProp create() throws IOException {
        return new BuildProp();
    }
}
