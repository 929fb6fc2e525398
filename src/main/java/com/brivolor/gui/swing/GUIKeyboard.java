package com.brivolor.gui.swing;

import javax.swing.text.JTextComponent;

/**
 * Gives a text field an on-screen keyboard (DialogVirtualKeyboardReal), so that a password can be
 * typed with the mouse where a key logger may listen.
 */
public class GUIKeyboard
{
    private JTextComponent textComponent = null;
    private DialogVirtualKeyboardReal keyboard = null;

    /**
     * Sets the text field the keys type into.
     *
     * @param value the text field
     */
    public void setTextComponent(JTextComponent value)
    {
        textComponent = value;
    }

    /**
     * Makes the keyboard (once) for the text field set.
     *
     * @param parent the window the keyboard belongs to, or null
     * @return the keyboard; its content pane holds the keys
     */
    public DialogVirtualKeyboardReal getKeyboard(Object parent)
    {
        if (keyboard == null)
        {
            keyboard = new DialogVirtualKeyboardReal();
            keyboard.setTextComponent(textComponent);
        }
        return keyboard;
    }
}
