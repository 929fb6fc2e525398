package com.brivolor.gui.swing;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

/**
 * An on-screen keyboard. Its content pane holds the keys (callers may place that pane in a window
 * of their own); a key typed goes into the text field set, at its caret.
 */
public class DialogVirtualKeyboardReal extends JDialog implements ActionListener
{
    private static final String[] ROWS = { "`1234567890-=", "qwertyuiop[]\\", "asdfghjkl;'", "zxcvbnm,./" };
    private static final String[] SHIFTED = { "~!@#$%^&*()_+", "QWERTYUIOP{}|", "ASDFGHJKL:\"", "ZXCVBNM<>?" };

    private JTextComponent textComponent = null;
    private final JToggleButton shift = new JToggleButton("Shift");
    private final JButton[][] keys = new JButton[ROWS.length][];

    /**
     * Constructs the keyboard and its keys.
     */
    public DialogVirtualKeyboardReal()
    {
        super();
        setTitle("Virtual Keyboard");
        Container cp = getContentPane();
        cp.setLayout(new GridLayout(ROWS.length + 1, 1));
        for (int r = 0; r < ROWS.length; r++)
        {
            JPanel row = new JPanel(new GridLayout(1, 13));
            keys[r] = new JButton[ROWS[r].length()];
            for (int k = 0; k < keys[r].length; k++)
            {
                keys[r][k] = key(String.valueOf(ROWS[r].charAt(k)));
                row.add(keys[r][k]);
            }
            cp.add(row);
        }
        JPanel row = new JPanel(new GridLayout(1, 3));
        shift.setFocusable(false);
        shift.addActionListener(this);
        row.add(shift);
        row.add(key("Space"));
        row.add(key("Backspace"));
        cp.add(row);
        pack();
    }

    private JButton key(String text)
    {
        JButton b = new JButton(text);
        b.setFocusable(false);
        b.addActionListener(this);
        return b;
    }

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
     * Types the key pressed, or switches the keys between lower and upper case (Shift).
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == shift)
        {
            String[] labels = shift.isSelected() ? SHIFTED : ROWS;
            for (int r = 0; r < keys.length; r++)
            {
                for (int k = 0; k < keys[r].length; k++)
                {
                    keys[r][k].setText(String.valueOf(labels[r].charAt(k)));
                }
            }
            return;
        }
        if (textComponent == null)
        {
            return;
        }
        String text = ((JButton) e.getSource()).getText();
        if (text.equals("Backspace"))
        {
            int start = textComponent.getSelectionStart();
            int end = textComponent.getSelectionEnd();
            if (start == end && start > 0)
            {
                textComponent.select(start - 1, start);
            }
            textComponent.replaceSelection("");
        }
        else
        {
            textComponent.replaceSelection(text.equals("Space") ? " " : text);
        }
        textComponent.requestFocusInWindow();
    }
}
