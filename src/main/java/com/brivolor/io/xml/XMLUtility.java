package com.brivolor.io.xml;

import com.brivolor.exception.DataResourceException;

import java.beans.Encoder;
import java.beans.ExceptionListener;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

/**
 * Writes JavaBeans (engine initializers, sprites, event settings...) as XML and reads them back,
 * with the JDK's java.beans.XMLEncoder and XMLDecoder; and escapes text for use inside XML.
 */
public class XMLUtility
{
    /**
     * Writes a bean as XML.
     *
     * @param bean the bean
     * @return the XML
     * @throws DataResourceException if the bean cannot be written
     */
    public static String encode(Object bean) throws DataResourceException
    {
        final Exception[] failure = new Exception[1];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLEncoder encoder = new ConstantsEncoder(bos);
        encoder.setExceptionListener(new ExceptionListener()
        {
            public void exceptionThrown(Exception e)
            {
                if (failure[0] == null)
                {
                    failure[0] = e;
                }
            }
        });
        encoder.writeObject(bean);
        encoder.close();
        if (failure[0] != null)
        {
            throw new DataResourceException("The object could not be written as XML: " + failure[0].getMessage(), failure[0]);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Reads a bean from the XML that encode wrote.
     *
     * @param xml the XML
     * @return the bean
     * @throws DataResourceException if the XML cannot be read
     */
    public static Serializable decode(String xml) throws DataResourceException
    {
        if (xml == null)
        {
            throw new DataResourceException("There is no XML to read.");
        }
        return decode(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a bean from the XML that encode wrote.
     *
     * @param xml the XML bytes
     * @return the bean
     * @throws DataResourceException if the XML cannot be read
     */
    public static Serializable decode(byte[] xml) throws DataResourceException
    {
        final Exception[] failure = new Exception[1];
        XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml), null, new ExceptionListener()
        {
            public void exceptionThrown(Exception e)
            {
                if (failure[0] == null)
                {
                    failure[0] = e;
                }
            }
        }, Thread.currentThread().getContextClassLoader());
        Object result = null;
        try
        {
            result = decoder.readObject();
        }
        catch (RuntimeException e)
        {
            failure[0] = e;
        }
        finally
        {
            decoder.close();
        }
        if (failure[0] != null)
        {
            throw new DataResourceException("The XML could not be read: " + failure[0].getMessage(), failure[0]);
        }
        return (Serializable) result;
    }

    /**
     * Escapes the characters of a text that XML reserves (&amp; &lt; &gt; &quot; &apos;).
     *
     * @param text the text
     * @return the escaped text
     */
    public static String encodeString(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes the characters of a text that XML reserves, as encodeString does.
     *
     * @param text the text
     * @return the escaped text
     */
    public static String encodeStringDuplicate(String text)
    {
        return encodeString(text);
    }

    /**
     * Turns the escapes that encodeString writes (and numeric character references) back
     * into their characters.
     *
     * @param text the escaped text
     * @return the text
     */
    public static String decodeString(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            if (end < 0)
            {
                sb.append(c);
                i++;
                continue;
            }
            String entity = text.substring(i + 1, end);
            if (entity.equals("amp")) sb.append('&');
            else if (entity.equals("lt")) sb.append('<');
            else if (entity.equals("gt")) sb.append('>');
            else if (entity.equals("quot")) sb.append('"');
            else if (entity.equals("apos")) sb.append('\'');
            else if (entity.startsWith("#x")) sb.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
            else if (entity.startsWith("#")) sb.appendCodePoint(Integer.parseInt(entity.substring(1)));
            else sb.append(text, i, end + 1);
            i = end + 1;
        }
        return sb.toString();
    }

    /**
     * Writes a JavaBean (or an array of them) as XML text in UTF-8, as encode does.
     *
     * @param bean the bean
     * @return the XML text
     * @throws DataResourceException if the bean cannot be written
     */
    public static String encodeUnicodeUTF8(Object bean) throws DataResourceException
    {
        return encode(bean);
    }

    /**
     * An XMLEncoder that writes a constant of a com.brivolor class (ObjectType.FILE,
     * FieldType.NAME...) as a reference to its static field, which XMLDecoder reads back as the
     * constant itself: such classes have no bean constructor or properties, and a bean's default
     * may be another of their constants.
     */
    private static class ConstantsEncoder extends XMLEncoder
    {
        ConstantsEncoder(OutputStream os)
        {
            super(os, "UTF-8", true, 0);
        }

        public PersistenceDelegate getPersistenceDelegate(Class<?> type)
        {
            final PersistenceDelegate bean = super.getPersistenceDelegate(type);
            if (type == null || !type.getName().startsWith("com.brivolor.") || constant(type, null) == null)
            {
                return bean;
            }
            return new PersistenceDelegate()
            {
                public void writeObject(Object o, Encoder out)
                {
                    if (constant(o.getClass(), o) == null)
                    {
                        bean.writeObject(o, out);
                    }
                    else
                    {
                        super.writeObject(o, out);
                    }
                }

                protected Expression instantiate(Object o, Encoder out)
                {
                    return new Expression(o, constant(o.getClass(), o), "get", new Object[] { null });
                }
            };
        }

        /**
         * Binds a constant to its static field before an expression (a getter) that gives it is
         * written, so that the constant is not taken for the value a new bean's getter gives.
         */
        public void writeExpression(Expression oldExp)
        {
            try
            {
                Object v = oldExp.getValue();
                Field f = v == null || !v.getClass().getName().startsWith("com.brivolor.") ? null : constant(v.getClass(), v);
                if (f != null && get(v) == null)
                {
                    super.writeExpression(new Expression(v, f, "get", new Object[] { null }));
                }
            }
            catch (Exception e)
            {
                getExceptionListener().exceptionThrown(e);
            }
            super.writeExpression(oldExp);
        }

        /**
         * @return the public static field of a class that holds the object (any field of the
         *         class's own type when the object is null), or null
         */
        private static Field constant(Class<?> type, Object o)
        {
            for (Field f : type.getFields())
            {
                try
                {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == type && (o == null || f.get(null) == o))
                    {
                        return f;
                    }
                }
                catch (IllegalAccessException iae)
                {
                    //not readable: look further
                }
            }
            return null;
        }
    }
}
