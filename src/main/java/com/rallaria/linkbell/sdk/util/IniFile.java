/*
 * Keeps an ini file in memory as named sections of key/value pairs, both held in insertion-ordered
 * maps so a save writes them back in the order they were read or added. The file constructor
 * parses at once; read and I/O errors are only printed, leaving whatever was parsed so far.
 * setValue creates sections on demand, and save writes every section with its entries, separated
 * by newlines or by a custom separator.
 */
package com.rallaria.linkbell.sdk.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * ini file
 */
public class IniFile {
    /**
     * When non-blank it is written in place of each newline on save; parsing always splits on
     * lines.
     */
    private String separator = null; //分隔符分割属性
    private String encoding = "UTF-8";
    /**
     * Keyed by section name, so a later header with the same name replaces the earlier section and
     * its entries.
     */
    private Map<String, IniSection> sections = new LinkedHashMap<>();
    /**
     * Target of the no-argument save; stays null with the default constructor.
     */
    private File file = null;

    public IniFile() {

    }

    public IniFile(File file) {
        this.file = file;
        load(file);
    }

    /**
     * A line is a header only if its first character is '[' and its last is ']'; any other line is
     * read as key=value and kept only when '=' splits it into exactly two parts and a header came
     * before. So "a=b=c", "key=" and lines before the first header are dropped, and keys and
     * values keep their surrounding spaces.
     */
    private void parseStream(BufferedReader reader) {
        String line;
        IniSection section = null;
        Pattern p = Pattern.compile("^\\[.*\\]$");
        try {
            while ((line = reader.readLine()) != null) {
                boolean match = p.matcher(line).matches();
                if (match) {
                    line = line.trim();
                    section = new IniSection();
                    // Strips the brackets: "[net]" gives the section name "net".
                    section.name = line.substring(1, line.length() - 1);
                    sections.put(section.name, section);
                } else {
                    String[] parts = line.split("=");
                    if (parts.length == 2 && section != null) {
                        section.setValue(parts[0], parts[1]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The reader is closed here in every case, so callers must not reuse it.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void writeStream(BufferedWriter writer) {
        try {
            // A null, empty or whitespace-only separator falls back to newLine().
            boolean hasSeparator = separator == null || separator.trim().equals("") ? false : true;
            for (IniSection section : sections.values()) {
                writer.write("[" + section.getName() + "]");
                if (hasSeparator) {
                    writer.write(separator);
                } else {
                    writer.newLine();
                }
                Iterator entries = section.getValues().entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    writer.write(entry.getKey().toString());
                    writer.write("=");
                    // Null values are written as an empty string, so a later parse of the
                    // resulting "key=" line drops that key.
                    writer.write(entry.getValue() == null ? "" : entry.getValue().toString());
                    if (hasSeparator) {
                        writer.write(separator);
                    } else {
                        writer.newLine();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing also flushes the buffered output, so content reaches the file only at
                // this point.
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing file is only printed, leaving the sections empty.
     */
    private void load(File file) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            parseStream(reader);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the section does not exist, the default when the key is missing or its
     * value is blank, and the stored object otherwise; a stored "  " with default "0" gives "0".
     */
    public Object getValue(String nodeName, String key, String defaultValue) {
        Object obj = defaultValue;

        IniSection section = sections.get(nodeName);

        if (section != null) {
            Object value = section.getValue(key);
            if (value != null && !value.toString().trim().equals("")) {
                obj = value;
            }
        } else {
            obj = null;
        }

        return obj;
    }

    /**
     * Writes to the file given at construction.
     */
    public void save() {
        save(file);
    }

    public void save(File file) {
        try {
            // FileWriter truncates the target, so afterwards the file holds exactly the in-memory
            // sections.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writeStream(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * Creates the section when absent; an existing key is overwritten in place and keeps its
     * original position in the map.
     */
    public void setValue(String nodeName, String key, Object value) {
        IniSection section = sections.get(nodeName);

        if (section == null) {
            section = new IniSection();
        }

        section.name = nodeName;
        section.setValue(key, value);
        sections.put(nodeName, section);
    }

    public class IniSection {
        private String name;
        private Map<String, Object> values = new LinkedHashMap<>();

        public Object getValue(String key) {
            return values.get(key);
        }

        public String getName() {
            return name;
        }

        public void setValue(String key, Object value) {
            values.put(key, value);
        }

        /**
         * Returns the live map, so changes made through it show up in the next save.
         */
        public Map<String, Object> getValues() {
            return values;
        }
    }

}
