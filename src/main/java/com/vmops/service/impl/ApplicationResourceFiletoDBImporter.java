package com.vmops.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.synyx.messagesource.Messages;
import org.synyx.messagesource.jdbc.JdbcMessageProvider;

/**
 * Imports application resources (message files) into the messages table, merging them with the
 * messages stored there. A file's name gives the base name and the locale of its messages, as
 * for resource bundles: "ApplicationResources_de.properties" holds the German messages of base
 * name "ApplicationResources", "StateList.properties" the default ones of "StateList". Base names
 * hold no underscore.
 */
public class ApplicationResourceFiletoDBImporter {

    /**
     * The groups are the base name (no underscore), the language (2–3 lowercase letters), the
     * country (2 uppercase letters) and the variant. For example,
     * "ApplicationResources_pt_BR.properties" gives "ApplicationResources", "pt", "BR".
     */
    private static final Pattern FILE_NAME = Pattern
            .compile("([^_]+)(?:_([a-z]{2,3})(?:_([A-Z]{2}))?(?:_(\\w+))?)?\\.\\w+");

    @Autowired
    private JdbcMessageProvider messageStore;

    /** Imports the messages of a properties file. */
    public void importProperties(URL file) throws IOException {
        Properties properties = new Properties();
        InputStream in = file.openStream();
        try {
            properties.load(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        Map<String, String> messages = new HashMap<String, String>();
        // Only keys and values that are strings are taken.
        for (String key : properties.stringPropertyNames()) {
            messages.put(key, properties.getProperty(key));
        }
        importMessages(file, messages);
    }

    /** Imports the text of a file (UTF-8) as the one message under the key. */
    public void importText(URL file, String key) throws IOException {
        InputStream in = file.openStream();
        try {
            // The stream is closed quietly after the import, so an error on closing is ignored.
            importMessages(file, Collections.singletonMap(key, IOUtils.toString(in, "UTF-8")));
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private void importMessages(URL file, Map<String, String> messages) {
        String path = file.getPath();
        // Only the file name, after the last '/', is matched.
        Matcher name = FILE_NAME.matcher(path.substring(path.lastIndexOf('/') + 1));
        if (!name.matches()) {
            throw new IllegalArgumentException("Not the name of an application resource file: " + path);
        }
        String basename = name.group(1);
        // No language means the default messages (null locale). A missing country or variant
        // becomes "", because Locale does not accept null.
        Locale locale = name.group(2) == null ? null : new Locale(name.group(2), valueOf(name.group(3)),
                valueOf(name.group(4)));
        Messages stored = messageStore.getMessages(basename);
        Map<String, String> merged = new HashMap<String, String>();
        // Messages already stored for the locale are kept, and the file's values replace those
        // with the same key.
        if (stored.getMessages(locale) != null) {
            merged.putAll(stored.getMessages(locale));
        }
        merged.putAll(messages);
        stored.setMessages(locale, merged);
        messageStore.setMessages(basename, stored);
    }

    private static String valueOf(String part) {
        return part == null ? "" : part;
    }
}
