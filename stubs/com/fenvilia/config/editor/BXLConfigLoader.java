/*
 * Holds device entries in memory as SimpleEntry objects. saveFile flattens them into a properties
 * file as a count plus entryN.-prefixed keys, and openFile rebuilds the list from those same keys,
 * parsing category and bus back to integers.
 */
package com.fenvilia.config.editor;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jpos.config.JposEntry;
import jpos.config.JposEntryConst;
import jpos.config.simple.SimpleEntry;

/**
 * Stand-in for the JavaPOS config file editor of the Bixolon SDK (package-renamed, no artifact).
 * It keeps the device entries (logical name, category, product name, bus, address) in a
 * properties file in the app's files folder.
 */
public class BXLConfigLoader {

    public static final String FILE_NAME = "bxl_jpos.properties";
    public static final String ADDRESS_PROP_NAME = "address";

    public final Context context;
    public List<JposEntry> entries = new ArrayList<>();

    public BXLConfigLoader(Context context) {
        this.context = context;
    }

    public File getFile() {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    // Loads the saved entries; fails when no file was saved yet
    public void openFile() throws Exception {
        Properties props = new Properties();
        InputStream in = new FileInputStream(getFile());
        try {
            props.load(in);
        } finally {
            in.close();
        }
        entries = new ArrayList<>();
        int count = Integer.parseInt(props.getProperty("count", "0"));
        for (int i = 0; i < count; i++) {
            String p = "entry" + i + ".";
            addEntry(props.getProperty(p + JposEntry.LOGICAL_NAME_PROP_NAME),
                    Integer.parseInt(props.getProperty(p + JposEntry.DEVICE_CATEGORY_PROP_NAME)),
                    props.getProperty(p + JposEntry.PRODUCT_NAME_PROP_NAME),
                    Integer.parseInt(props.getProperty(p + JposEntryConst.DEVICE_BUS_PROP_NAME)),
                    props.getProperty(p + ADDRESS_PROP_NAME));
        }
    }

    public void newFile() {
        entries = new ArrayList<>();
    }

    public List<JposEntry> getEntries() {
        return new ArrayList<>(entries);
    }

    public boolean removeEntry(String logicalName) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getLogicalName().equals(logicalName)) {
                entries.remove(i);
                return true;
            }
        }
        return false;
    }

    public void addEntry(String logicalName, int deviceCategory, String productName, int deviceBus, String address) {
        SimpleEntry entry = new SimpleEntry(logicalName, null);
        entry.addProperty(JposEntry.DEVICE_CATEGORY_PROP_NAME, Integer.valueOf(deviceCategory));
        entry.addProperty(JposEntry.PRODUCT_NAME_PROP_NAME, productName);
        entry.addProperty(JposEntryConst.DEVICE_BUS_PROP_NAME, Integer.valueOf(deviceBus));
        entry.addProperty(ADDRESS_PROP_NAME, address);
        entries.add(entry);
    }

    public void saveFile() throws Exception {
        Properties props = new Properties();
        props.setProperty("count", Integer.toString(entries.size()));
        for (int i = 0; i < entries.size(); i++) {
            JposEntry entry = entries.get(i);
            String p = "entry" + i + ".";
            props.setProperty(p + JposEntry.LOGICAL_NAME_PROP_NAME, entry.getLogicalName());
            for (String name : new String[]{JposEntry.DEVICE_CATEGORY_PROP_NAME, JposEntry.PRODUCT_NAME_PROP_NAME,
                    JposEntryConst.DEVICE_BUS_PROP_NAME, ADDRESS_PROP_NAME}) {
                props.setProperty(p + name, String.valueOf(entry.getPropertyValue(name)));
            }
        }
        OutputStream out = new FileOutputStream(getFile());
        try {
            props.store(out, null);
        } finally {
            out.close();
        }
    }
}
