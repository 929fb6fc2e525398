package com.brivolor.gui.awt;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

/**
 * SystemTrayUtility puts icons with a menu in the desktop's system tray and keeps them by number,
 * the first icon being 1.
 * Where the desktop has no tray, isSupported() is false and the engines go on without an icon.
 */
public class SystemTrayUtility
{
    private static final List<TrayIcon> icons = new ArrayList<TrayIcon>();

    /**
     * @return true if the desktop has a system tray
     */
    public static boolean isSupported()
    {
        return !GraphicsEnvironment.isHeadless() && SystemTray.isSupported();
    }

    /**
     * Puts an icon with a menu in the system tray.
     *
     * @param image the icon's picture
     * @param toolTip the icon's tool tip
     * @param menu the icon's menu
     * @return the number of the icon
     * @throws AWTException if the desktop has no tray or refuses the icon
     */
    public static int addToSystemTray(Image image, String toolTip, PopupMenu menu) throws AWTException
    {
        return addToSystemTray(image, toolTip, menu, null);
    }

    /**
     * Puts an icon with a menu in the system tray, and lets a listener (an ActionListener and/or
     * MouseListener) hear its clicks.
     *
     * @param image the icon's picture
     * @param toolTip the icon's tool tip
     * @param menu the icon's menu
     * @param listener the listener, or null
     * @return the number of the icon
     * @throws AWTException if the desktop has no tray or refuses the icon
     */
    public static int addToSystemTray(Image image, String toolTip, PopupMenu menu, Object listener) throws AWTException
    {
        if (!isSupported())
        {
            throw new AWTException("The system tray is not supported on this desktop.");
        }
        TrayIcon icon = new TrayIcon(image, toolTip, menu);
        icon.setImageAutoSize(true);
        if (listener instanceof ActionListener)
        {
            icon.addActionListener((ActionListener) listener);
        }
        if (listener instanceof MouseListener)
        {
            icon.addMouseListener((MouseListener) listener);
        }
        SystemTray.getSystemTray().add(icon);
        synchronized (icons)
        {
            icons.add(icon);
            return icons.size();
        }
    }

    private static TrayIcon get(int id)
    {
        synchronized (icons)
        {
            return id > 0 && id <= icons.size() ? icons.get(id - 1) : null;
        }
    }

    /**
     * Takes an icon out of the system tray.
     *
     * @param id the number of the icon
     */
    public static void removeFromSystemTray(int id)
    {
        TrayIcon icon = get(id);
        if (icon != null)
        {
            SystemTray.getSystemTray().remove(icon);
            synchronized (icons)
            {
                icons.set(id - 1, null);
            }
        }
    }

    /**
     * Takes every icon this program put there out of the system tray.
     */
    public static void clear()
    {
        synchronized (icons)
        {
            for (int i = 0; i < icons.size(); i++)
            {
                if (icons.get(i) != null)
                {
                    SystemTray.getSystemTray().remove(icons.get(i));
                    icons.set(i, null);
                }
            }
        }
    }

    /**
     * @param id the number of the icon
     * @param text the icon's new tool tip
     */
    public static void setToolTip(int id, String text)
    {
        TrayIcon icon = get(id);
        if (icon != null)
        {
            icon.setToolTip(text);
        }
    }

    /**
     * @param id the number of the icon
     * @return the icon's tool tip, or null if there is no such icon
     */
    public static String getToolTip(int id)
    {
        TrayIcon icon = get(id);
        return icon != null ? icon.getToolTip() : null;
    }

    /**
     * Shows a message balloon at an icon.
     *
     * @param id the number of the icon
     * @param caption the caption of the message
     * @param text the message
     * @param type 0 none, 1 information, 2 warning, 3 error
     */
    public static void setMessage(int id, String caption, String text, int type)
    {
        TrayIcon icon = get(id);
        if (icon != null)
        {
            TrayIcon.MessageType[] types = { TrayIcon.MessageType.NONE, TrayIcon.MessageType.INFO,
                TrayIcon.MessageType.WARNING, TrayIcon.MessageType.ERROR };
            icon.displayMessage(caption, text, types[Math.max(0, Math.min(3, type))]);
        }
    }
}
