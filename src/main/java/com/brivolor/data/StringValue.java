package com.brivolor.data;

import com.brivolor.io.GUIDUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * StringValue is a text value. Its static helpers replace text, split text, and expand the
 * %name% tags of a text (see expandString).
 */
public class StringValue extends Value
{
    static final long serialVersionUID = 1L;

    private String value = null;

    /**
     * Constructs an empty text value.
     */
    public StringValue()
    {
        this((String) null);
    }

    /**
     * Constructs a text value.
     *
     * @param value the text
     */
    public StringValue(String value)
    {
        setType(STRING);
        this.value = value;
    }

    /**
     * Constructs a named text value.
     *
     * @param name the name of the value
     * @param value the text
     */
    public StringValue(String name, String value)
    {
        this(value);
        this.name = name;
    }

    /**
     * @return the text
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the text
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * Equal only to another StringValue holding the same text.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof StringValue))
        {
            return false;
        }
        String other = ((StringValue) o).getValue();
        return value == null ? other == null : value.equals(other);
    }

    public int hashCode()
    {
        return value == null ? 0 : value.hashCode();
    }

    public String toString()
    {
        return value;
    }

    /**
     * Replaces every occurrence of a text (not a pattern) in a string.
     *
     * @param source the string
     * @param find the text to find
     * @param replace the text to put in its place
     * @return the new string (null for a null source)
     */
    public static String replaceAll(String source, String find, String replace)
    {
        if (source == null || find == null || find.length() == 0)
        {
            return source;
        }
        return source.replace(find, replace == null ? "" : replace);
    }

    /**
     * Splits a string at each occurrence of a delimiter (a text, not a pattern); empty parts are
     * kept.
     *
     * @param source the string
     * @param delimiter the delimiter
     * @return the parts (one part, the string, when the delimiter does not occur)
     */
    public static String[] splitIntoSubstrings(String source, String delimiter)
    {
        if (source == null)
        {
            return new String[0];
        }
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        int idx;
        while (delimiter != null && delimiter.length() > 0 && (idx = source.indexOf(delimiter, start)) >= 0)
        {
            parts.add(source.substring(start, idx));
            start = idx + delimiter.length();
        }
        parts.add(source.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Splits a string at each occurrence of any of the delimiters.
     *
     * @param source the string
     * @param delimiters the delimiters
     * @return the parts (one part, the string, when no delimiter occurs)
     */
    public static String[] splitIntoSubstrings(String source, String[] delimiters)
    {
        for (int i = 1; source != null && delimiters != null && i < delimiters.length; i++)
        {
            source = replaceAll(source, delimiters[i], delimiters[0]);
        }
        return splitIntoSubstrings(source, delimiters == null || delimiters.length == 0 ? null : delimiters[0]);
    }

    /**
     * Expands the %name% tags of a text, with the environment and the default formats.
     *
     * @param source the text
     * @return the expanded text
     * @see #expandString(String, boolean, String, String)
     */
    public static String expandString(String source)
    {
        return expandString(source, true, null, null);
    }

    /**
     * Expands the %name% tags of a text. The names are not case sensitive:
     * %date%, %time% and %timestamp% are now (in dateFormat "yyyy-MM-dd", "HH-mm-ss" and
     * timestampFormat "yyyy-MM-dd HH-mm-ss-SSS" unless other formats are given), %millis% the
     * milliseconds since 1970, %guid% a new unique id, %temp% the temporary folder, %home% the
     * user's home folder, %user% the user's name, %workingdirectory% the current folder. With
     * useEnvironment, any other name is looked up in the environment, then in the system
     * properties. A tag that names nothing is left as it is.
     *
     * @param source the text
     * @param useEnvironment true to expand environment variables and system properties too
     * @param dateFormat the format of %date%, or null for the default
     * @param timestampFormat the format of %timestamp%, or null for the default
     * @return the expanded text (null for null)
     */
    public static String expandString(String source, boolean useEnvironment, String dateFormat, String timestampFormat)
    {
        if (source == null || source.indexOf('%') < 0)
        {
            return source;
        }
        Date now = new Date();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < source.length())
        {
            int start = source.indexOf('%', i);
            int end = start < 0 ? -1 : source.indexOf('%', start + 1);
            if (end < 0)
            {
                sb.append(source.substring(i));
                break;
            }
            sb.append(source, i, start);
            String tag = source.substring(start + 1, end);
            String val = expandTag(tag, now, useEnvironment, dateFormat, timestampFormat);
            if (val == null)
            {
                // Not a tag: keep the first % and look for a tag from the second one.
                sb.append('%');
                i = start + 1;
            }
            else
            {
                sb.append(val);
                i = end + 1;
            }
        }
        return sb.toString();
    }

    private static String expandTag(String tag, Date now, boolean useEnvironment, String dateFormat, String timestampFormat)
    {
        if (tag.length() == 0)
        {
            return null;
        }
        String t = tag.toLowerCase();
        if (t.equals("date"))
            return new SimpleDateFormat(dateFormat != null ? dateFormat : "yyyy-MM-dd").format(now);
        if (t.equals("time"))
            return new SimpleDateFormat("HH-mm-ss").format(now);
        if (t.equals("timestamp"))
            return new SimpleDateFormat(timestampFormat != null ? timestampFormat : "yyyy-MM-dd HH-mm-ss-SSS").format(now);
        if (t.equals("millis"))
            return String.valueOf(now.getTime());
        if (t.equals("guid"))
            return GUIDUtility.generateGUIDString();
        if (t.equals("temp") || t.equals("tmp"))
            return stripSeparator(System.getProperty("java.io.tmpdir"));
        if (t.equals("home"))
            return System.getProperty("user.home");
        if (t.equals("user"))
            return System.getProperty("user.name");
        if (t.equals("workingdirectory"))
            return System.getProperty("user.dir");
        if (!useEnvironment)
        {
            return null;
        }
        for (Map.Entry<String, String> e : System.getenv().entrySet())
        {
            if (e.getKey().equalsIgnoreCase(tag))
            {
                return e.getValue();
            }
        }
        return System.getProperty(tag);
    }

    private static String stripSeparator(String path)
    {
        return path != null && path.length() > 1 && (path.endsWith("/") || path.endsWith("\\"))
            ? path.substring(0, path.length() - 1) : path;
    }
}
