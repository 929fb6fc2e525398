/*
 * Edits a typed Value in a Swing text field through a per-type input mask. For masked types, each
 * keystroke is checked against the mask character at the caret, placeholders come from the type's
 * display mask, and the caret steps over '~' positions in the mask. The field is its own key and
 * focus listener: keyPressed routes backspace, delete, arrows and Ctrl shortcuts into the private
 * keyTyped, which handles paste, undo, the length limit and selections, then passes the key to the
 * inner InputMask helper, which builds the new text, sets it and moves the caret. The Value type,
 * the validation flag, the last good value and an undo list are shared across these calls.
 * setValueType must run before any text is set, because setText reads the type's masks.
 */
package com.brivolor.gui.swing;

import com.brivolor.data.ByteArrayValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.Value;
import com.brivolor.exception.ValidationException;

import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * A text field with input masking capability.
 */
public class JInputMaskTextField extends JTextField implements ActionListener, KeyListener, FocusListener {

    /** Serial version UID */
    static final long serialVersionUID = -2272543128613949961L;
    
    /** Skip Character */
    public final static transient char SKIP_CHAR = '~';

    /** A binary value internally */
    private ByteArrayValue internalBinaryValue = null;

    /** The value type */
    private Value type = null;

    /** Set validate on change (default false) */
    private boolean validateOnChange = false;

    /** The last value */
    private Value lastValue = null;

    /** The maximum number of characters to allow. */
    private int maxLength = Integer.MAX_VALUE;

    /** Previous text values used for undo. */
    private ArrayList undoCache = new ArrayList();

    /**
     * Default Constructor.
     */
    public JInputMaskTextField() {
        // Default
        this(Value.STRING_VALUE);
    }
    
    /**
     * Constructor.
     */
    public JInputMaskTextField(Value type ) {
        // Keeps the field off its own action listener list, so actionPerformed runs only if some
        // caller registers the field.
        removeActionListener(this);
        addFocusListener(this);
        // The field handles its own key events; the private keyTyped relays each event it does not
        // stop to the other key listeners, skipping itself.
        addKeyListener(this);
        // Must come before any setText, since the private setText dereferences type to read its
        // display mask.
        setValueType( type );
        // Forces validation on even when setValueType has just turned it off for a StringValue
        // without a mask.
        setValidateOnChange( true );
        KeyStroke enter =
         KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Removes the keymap's binding for a plain Enter press with no modifiers from this field's
        // keymap.
        Keymap map = getKeymap();
        map.removeKeyStrokeBinding(enter);
    }  

    /**
     * Set the maximum number of characters allow.
     */
    public void setMaxLength(int value) {
        // Enforced in keyTyped, which rejects typed keys other than backspace and delete once the
        // text reaches this length, and in setValue, which throws. The private setText does not
        // check it. The default Integer.MAX_VALUE means no limit.
        maxLength = value;
    }

    /**
     * The maximum number of characters allow.
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Clear the contents.
     */
    public void clear() {
        // The undo history is dropped first so that the reset below leaves nothing to undo.
        undoCache = new ArrayList();
        setText("", false);
        // Reapplying the current type shows its display mask again, replacing the empty text just
        // set, and also resets lastValue and the validation flag.
        setValueType( getValueType() );
    }

    /**
     * Undo last action by emulating a keydown of the key z with
     * the ctrl modifier.
     */
    public void undo() {
        // The synthetic event carries key code VK_Z and Ctrl, so the public keyTyped passes it on,
        // because its key code is not VK_UNDEFINED. The private keyTyped then pops the undo list.
        // A disabled or read-only field ignores it, because the private keyTyped returns first.
        KeyEvent ke = new KeyEvent(this,
            0,
            System.currentTimeMillis(),
            KeyEvent.CTRL_DOWN_MASK,
            KeyEvent.VK_Z, 'Z');
            keyTyped(ke);
            // keyReleased does nothing for VK_Z; the call has no effect.
            keyReleased(ke);
    }

    /**
     * Get the undo values.
     */
    public String[] getUndoValues() {
        // Entries are oldest first; the last element is the one the next Ctrl+Z restores.
        String undo[] =
            (String[]) undoCache.toArray(new String[0]);
        if (undo == null) undo = new String[0];
        return undo;
    }

    /**
     * Set the undo values.
     */
    public void setUndoValues(String values[]) {
        // The given array replaces the whole history in order, so values[values.length-1] is
        // restored first. A null array gives an empty history, and null entries are skipped.
        undoCache = new ArrayList();
        if (values != null) {
            for (int i=0; i<values.length; i++) {
                if (values[i] != null) undoCache.add(values[i]);
            }
        }
    }

    /** Get the value type. */
    public Value getValueType() {
        return type;
    }

    /**
     * Set the value type.  This will set the text component with
     * the display mask for that value type.
     */
    public void setValueType(Value value) {
        // Precondition: value is not null, since its masks are read at once. The display mask is
        // shown without an undo entry, and lastValue is cleared so that a later revert goes back
        // to empty.
        type = value;
        String display = type.getDisplayMask();
        if (display != null) setText(display, false);
        else setText("", false);
        lastValue = null;
        // Only a StringValue without a mask turns validation off; every other type, masked or not,
        // validates on each key.
        if (value instanceof StringValue) {
            if (value.getMask() == null) setValidateOnChange( false );
            else setValidateOnChange( true );
        } else {
            setValidateOnChange( true );
        }
    }

    /**
     * Set the text string.
     */
    public void setText(String value) {
        setText(value, true);
    }

    /**
     * Set the text string.
     */
    private void setText(String value, boolean undo) {
        // Each public setText pushes the text it replaces unless that equals the top entry. Ctrl+Z
        // pops the top entry and shows it, so undo returns the text shown before the last change.
        if (undo) {
            int s = undoCache.size();
            if (s > 0) {
                String last = (String) undoCache.get(s - 1);
                boolean und = true;
                if (last != null && last.equals(getText())) und = false;
                if (und) undoCache.add(getText());
            } else {
                undoCache.add(getText());
            }
        }
        // Any type with a display mask also needs a mask at least as long as the merged part,
        // because the loop below indexes mask at every merged position.
        String display = type.getDisplayMask();
        String mask = type.getMask();
        if (display != null) {
            if (value != null) {
                int max = display.length();
                if (max > value.length()) max = value.length();
                var newVal = "";
                //
                // Set the max length of display mask
                // to the length of resulting value
                // this allows mergedLength keys to be filled
                // and parsed correctly.
                //
                int mergedLength = display.length();
                if (value.length() < display.length()) mergedLength = value.length();
                // Merges value into the display mask. Where the mask holds '_', the display
                // character is kept; elsewhere the value's character is used. The result is cut to
                // the shorter of the two. Example: mask "##_##", display "  -  ", value "12345"
                // gives "12-45"; value "123456" also gives "12-45"; value "12" gives "12".
                for (int i=0; i < mergedLength; i++) {
                    if (i >= max) {
                        newVal += value.substring(i, i+1);
                    } else if (mask.charAt(i) == '_') {
                        newVal += display.substring(i, i+1);
                    } else {
                        newVal += value.substring(i, i+1);
                    }
                }
                value = newVal;
            }
        }
        super.setText(value);
    }

    /**
     * Enable validation on change.
     */
    public void setValidateOnChange( boolean value ) {
        validateOnChange = value;
    }

    /**
     * Get validation on change status.
     */
    public boolean getValidateOnChange() {
        return validateOnChange;
    }

    /**
     * Get the value.
     */
    public Value getValue() {
        // A stored byte array, kept only while the field was hidden, takes precedence over the
        // text. Otherwise the text is parsed by Value.getValue, and whatever that does with text
        // it cannot parse reaches the caller.
        if (internalBinaryValue != null) return internalBinaryValue;
        String text = getText();
        // An untouched display mask, or empty text, means nothing was entered, so null is returned
        // instead of parsing the placeholders.
        if (text != null && text.equals(type.getDisplayMask())) return null;
        if (text != null && !text.equals("")) {
            return Value.getValue(type, text);
        }
        return null;
    }

    /**
     * Set the value.
     */
    public void setValue(Value value) throws ValidationException {
        // The previous text is kept only to decide at the end whether the caret should be reset.
        String old = getText();
        internalBinaryValue = null;
        // Null resets the field to the display mask, or to null text when there is none. Every
        // branch checks length before setting text and records no undo entry.
        if (value == null) {
            String s = type.getDisplayMask();
            if (s != null && s.length() > getMaxLength()) {
                throw new ValidationException("'" + s + "' is larger than " + getMaxLength() + " characters.");
            }
            setText(s, false);
        } else {
            // The type check throws after internalBinaryValue has already been cleared at the top.
            if (type.getType() != value.getType()) {
                throw new ValidationException("The supplied value does not match the required data type.");
            } else if (value instanceof ByteArrayValue) {
                // A hidden field stores the byte array object and leaves its text unchanged, so
                // getValue returns that object; a visible one shows it through toString.
                if (!isVisible()) {
                    internalBinaryValue = (ByteArrayValue) value;
                } else {
                    String s = value.toString();
                    if (s != null && s.length() > getMaxLength()) {
                        throw new ValidationException("'" + s + "' is larger than " + getMaxLength() + " characters.");
                    }
                    setText(s, false);
                }
            } else {
                String s = value.toString();
                if (s != null && s.length() > getMaxLength()) {
                    throw new ValidationException("'" + s + "' is larger than " + getMaxLength() + " characters.");
                }
                setText(s, false);
            }
        }
        // When the field started empty, the caret goes to 0 now and again through invokeLater,
        // which runs after the events already pending on the event queue.
        if (old == null || old.length() <= 0) {
            setCaretPosition(0);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JInputMaskTextField.this.setCaretPosition(0);
                }
            });
        }
    }

    /**
     * Get mask string from value type implementation.
     */
    private String getMask() {
        return type.getMask();
    }

    /**
     * Key typed event.
     */
    public void keyTyped(KeyEvent e) {
        char key = e.getKeyChar();
        int keyCode = e.getKeyCode();
        e = randomDemo( e );
        if (e == null) return;
        // AWT key-typed events carry VK_UNDEFINED as their key code, so Ctrl combinations arriving
        // as typed events are dropped here. keyPressed handles them instead, where V and Z are
        // still known. Characters replayed by paste also carry VK_UNDEFINED but have no Ctrl, so
        // they pass.
        if (keyCode == KeyEvent.VK_UNDEFINED) {
            boolean control = e.isControlDown();
            if (control) return;
        }
        // Backspace and delete were already handled on the press unless a mask is validated.
        keyTyped(e, !validateOnChange || getMask() == null); 
    }
    
    /**
     * Key typed event.
     * @param consumeBackspace if backspace will be consumed (not passed along)
     * to native event queue.
     */
    private void keyTyped(KeyEvent e, boolean consumeBackspace) {
        // Any Ctrl combination returns before the edit logic and before the relay to other key
        // listeners. Ctrl+X and Ctrl+C are neither handled nor consumed here.
        if (!isEnabled() || !isEditable()) return;
        char key = e.getKeyChar();
        int keyCode = e.getKeyCode();
        boolean control = e.isControlDown();
        if (control) {
            // Each clipboard character goes through the public keyTyped, so the mask checks apply
            // to every character. With a selection, only as many characters as are selected are
            // replayed: three selected characters and a clipboard of "12345" type "123".
            if (keyCode == KeyEvent.VK_V) {
                // Paste by replaying each clipboard character as a typed key
                String clip = null;
                try {
                    // A clipboard failure is printed and the paste is skipped; the event is still
                    // consumed.
                    clip = getClipboardText();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                if (clip != null) {
                    String st = getSelectedText();
                    if (st != null) {
                        int len = st.length();
                        int bigLen = clip.length();
                        if (bigLen < len) len = bigLen;
                        for (int i=0; i<len; i++) {
                            KeyEvent ke = new KeyEvent(this,
                                0,
                                System.currentTimeMillis(),
                                0,
                                KeyEvent.VK_UNDEFINED, clip.charAt(i));
                            keyTyped(ke);
                            keyReleased(ke);
                        }
                    } else {
                        for (int i=0; i<clip.length(); i++) {
                            KeyEvent ke = new KeyEvent(this,
                                0,
                                System.currentTimeMillis(),
                                0,
                                KeyEvent.VK_UNDEFINED, clip.charAt(i));
                            keyTyped(ke);
                            keyReleased(ke);
                        }
                    }
                }
                // Consuming stops the default paste from inserting the clipboard a second time.
                e.consume();
            } else if (keyCode == KeyEvent.VK_X) {
            } else if (keyCode == KeyEvent.VK_C) {
            } else if (keyCode == KeyEvent.VK_Z) {
                int s = undoCache.size();
                if (s > 0) {
                    String last = (String) undoCache.get(s - 1);
                    // A null top entry is left in place and the text is unchanged.
                    if (last != null) {
                        undoCache.remove(s - 1);
                        // The popped text is restored without pushing a new entry, so repeated
                        // Ctrl+Z walks back through older entries.
                        setText(last, false);
                    }
                }
                e.consume();
            }
            return;
        }
        String val = getText();
        // At or over the limit, only backspace (0x08) and delete (0x7f) get through. With
        // maxLength 5 and text "abcde", typing 'f' is consumed.
        if (val != null && val.length() >= getMaxLength()) {
            if (key == 0x7f || key == 0x08) {
                // Allow these
            } else {
                e.consume();
                return;
            }
        }
        // A true flag means keyPressed has already passed backspace or delete to keyTyped, so the
        // later typed event is consumed to stop a second deletion.
        if (consumeBackspace) {
            if (key == 0x7f || key == 0x08) {
                e.consume();
                return;
            }
        }
        if (validateOnChange) {
            // Without a display mask, backspace and delete over a selection are left to the
            // default edit, which removes the selection itself.
            if (getSelectedText() != null && (type.getDisplayMask() != null || (key != 0x08 && key != 0x7f))) {
                // Arrow keys leave a selection to the default caret handling and are not relayed
                // to other listeners.
                if (keyCode == KeyEvent.VK_KP_LEFT || keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_RIGHT || keyCode == KeyEvent.VK_RIGHT) {
                    return;
                } else if (key == 0x7f) {
                    e.consume();
                }
                String displayMask = type.getDisplayMask();
                String mask = getMask();
                int start = getSelectionStart();
                int end = getSelectionEnd();
                int charPos = start;
                // The selected range is overwritten with the display mask's characters at the same
                // positions. Example: display "__-__", text "12-34", selection 1 to 4 gives "1" +
                // "_-_" + "4" = "1_-_4". Public setText records the old text for undo.
                if (displayMask != null) {
                    String parse = "";
                    // Clamping end keeps the substring inside the display mask when the text runs
                    // longer than the mask.
                    if (end > displayMask.length()) end = displayMask.length();
                    if (end > start) parse = displayMask.substring(start, end); 
                    val = getText();
                    String begs = "";
                    String ends = "";
                    if (start > 0) begs = val.substring(0, start);
                    if (end < val.length()) ends = val.substring(end);
                    val = begs + parse + ends;
                    setText(val);
                    // A backspace then acts from the selection's end, inside the blanked range.
                    if (key == 0x08) setCaretPosition(end);
                } else {
                    // Without a display mask the selected range is removed.
                    try {
                        // A failure while cutting the range is printed and the text stays
                        // unchanged.
                        setText(val.substring(0, start) + val.substring(end));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // Moves the caret from the selection start past any '~' positions onto the first
                // editable slot; with mask "##~##" and start 2, the caret goes to 3.
                if (mask != null) {
                    for (int i=start; i<mask.length(); i++) {
                        if (mask.charAt(i) == SKIP_CHAR) {
                            charPos++;
                        } else {
                            break;
                        }
                    }
                }
                // For backspace, the caret was already placed at the selection end above.
                if (key != 0x08) setCaretPosition(charPos);
            }
            String text = getText();
            String mask = getMask();
            String displayMask = type.getDisplayMask();
            try {
                InputMask ip = new InputMask();
                // The field itself is passed as source, so InputMask reads and moves its caret
                // and, for masked types, writes the text itself.
                String returnedText = ip.addToMaskedValue(this, e, text, displayMask, mask, type.getAvailableMaskValues(), type);
                // For unmasked types InputMask only computes the text; the default edit applies
                // the key, and here the result is parsed into lastValue, the value a later
                // rejection reverts to.
                if (mask == null) {
                    // Check for full value
                    try {
                        if (returnedText != null && returnedText.length() > 0)
                            lastValue = Value.getValue(type, returnedText);
                        else {
                            lastValue = null;
                            // Public setText records the prior text for undo before blanking.
                            setText(null);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } catch (ValidationException ve) {
                // For unmasked types, a rejected key is consumed and the field reverts to the last
                // good value. For masked types the exception is dropped, and where InputMask threw
                // before consuming, as for an arrow at either end of the mask, the default
                // handling still runs.
                if (mask == null) {
                    try {
                        e.consume();
                        setValue(lastValue);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        } else {
            Value value = null;
            try {
                value = getValue();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Reached by every key not stopped earlier; the Ctrl, length-limit, consumed-backspace and
        // selection-arrow paths return before this relay.
        KeyListener[] al = getKeyListeners();
        if (al != null) {
            for (int i=0; i<al.length; i++) {
                if (al[i] != this) al[i].keyTyped(e);
            }
        }
    }

    /**
     * Key pressed event.
     */
    public void keyPressed(KeyEvent e) {
        e = randomDemo( e );
        if (e == null) return;
        char key = e.getKeyChar();
        int keyCode = e.getKeyCode();
        boolean callKeyTyped = true;

        // With validation on and a mask, backspace and delete are consumed on the press and
        // handled only by the later typed event. Otherwise they are handled here with the flag
        // false, and the public keyTyped then consumes the matching typed event.
        if (key == 0x7f || key == 0x08) {
            if (validateOnChange) {
                String mask = getMask();
                if (mask != null) {
                    if (key == 0x7f || key == 0x08) {
                        e.consume();
                        callKeyTyped = false;
                    }
                }
            }
            if (callKeyTyped) {
                keyTyped(e, false);
            }
        } else if (keyCode == KeyEvent.VK_KP_LEFT || keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_RIGHT || keyCode == KeyEvent.VK_RIGHT) {
            boolean shift = e.isShiftDown();
            if (!shift && validateOnChange) {
                keyTyped(e, false);
            }
        } else {
            // Ctrl combinations are handled on the press, because their typed events are dropped
            // in the public keyTyped.
            boolean control = e.isControlDown();
            if (control) {
                keyTyped(e, false);
            }
        }
    }

    /**
     * Key released event.
     */
    public void keyReleased(KeyEvent e) {
        // Has no effect for any key code, so the calls from undo and paste do nothing.
        int keyCode = e.getKeyCode();
        if (keyCode == KeyEvent.VK_SHIFT) return;
    }

    /**
     * Perform validation.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        // Reparses the text; if parsing throws, the field reverts to the last good value, and any
        // error from that is ignored. The event is then relayed to every other action listener.
        try {
            lastValue = getValue();
        } catch (Throwable t) {
            try {
                setValue(lastValue);
            } catch (Throwable t2) {
            }
        }
        ActionListener[] al = getActionListeners();
        if (al != null) {
            for (int i=0; i<al.length; i++) {
                if (al[i] != this) al[i].actionPerformed(actionEvent);
            }
        }
    }

    /**
     * Test the input mask text field component.
     */
    private static void test() {
        // Builds a demo frame with seven fields, each created with the default string type and
        // then switched to its own type. The 14-row grid holds the seven label and field pairs.
        // Closing the window exits with status 1.
        JFrame jf = new JFrame("Input Mask Test");
        JPanel jp = new JPanel();
        JInputMaskTextField im1 = new JInputMaskTextField();
        im1.setValueType( Value.DATE_VALUE );
        JInputMaskTextField im2 = new JInputMaskTextField();
        im2.setValueType( Value.INT_VALUE );
        JInputMaskTextField im3 = new JInputMaskTextField();
        im3.setValueType( Value.BOOLEAN_VALUE );
        JInputMaskTextField im4 = new JInputMaskTextField();
        im4.setValueType( Value.PHONE_NUMBER_VALUE );
        JInputMaskTextField im5 = new JInputMaskTextField();
        im5.setValueType( Value.TIMESTAMP_VALUE );
        JInputMaskTextField im6 = new JInputMaskTextField();
        im6.setValueType( Value.FLOAT_VALUE );
        JInputMaskTextField im7 = new JInputMaskTextField();
        im7.setValueType( Value.SSN_VALUE );
        im1.setColumns(20);
        im2.setColumns(20);
        im3.setColumns(20);
        im4.setColumns(20);
        im5.setColumns(20);
        im6.setColumns(20);
        im7.setColumns(20);
        jp.setLayout(new GridLayout(14, 1));
        jp.add(new JLabel("Date Value:"));
        jp.add(im1);
        jp.add(new JLabel("Int Value:"));
        jp.add(im2);
        jp.add(new JLabel("Boolean Value:"));
        jp.add(im3);
        jp.add(new JLabel("Phone Number Value:"));
        jp.add(im4);
        jp.add(new JLabel("Timestamp Value:"));
        jp.add(im5);
        jp.add(new JLabel("Float Value"));
        jp.add(im6);
        jp.add(new JLabel("SSN Value"));
        jp.add(im7);
        jf.getContentPane().add(jp);
        jf.pack();
        jf.show();
        jf.addWindowListener(new WindowListener() {
            public void windowClosed(WindowEvent e) {
                System.exit(1);
            }
            public void windowOpened(WindowEvent e) {
            }
            public void windowClosing(WindowEvent e) {
                System.exit(1);
            }
            public void windowIconified(WindowEvent e) {
            }
            public void windowDeiconified(WindowEvent e) {
            }
            public void windowActivated(WindowEvent e) {
            }
            public void windowDeactivated(WindowEvent e) {
            }
        });
    }

    /**
     * Runs the demo frame.
     */
    public static void main(String args[]) {
        test();
    }


    /**
     * Holds no state; keyTyped creates a new instance for every key it validates.
     */
    private class InputMask {


        /**
         * Add to the masked value.
         */
        public final String addToMaskedValue(JTextComponent source, KeyEvent e, String text, String displayMask, String mask, String availableMaskValues[], Value type) throws ValidationException {
            // Returns the text to keep, throws ValidationException to reject the key, and for
            // masked types sets the source's text and caret itself.
            String returnedText = text;
            char key = e.getKeyChar();
            int keyCode = e.getKeyCode();
            int pos = source.getCaretPosition();
            // sub starts as the text before the caret and is built up into the candidate text.
            String sub = text.substring(0, pos);
            
            boolean safe = false;
            boolean backSpace = false;
            boolean delete = false;
            boolean skip = false;
            boolean beforeJump = false;
            boolean afterJump = false;

            if (key == 0x08) {
                // Backspace
                backSpace = true;
            } else if (key == 0x7f) {
                delete = true;
            } else if (keyCode == KeyEvent.VK_KP_LEFT || keyCode == KeyEvent.VK_LEFT) {
                // Steps the caret left, and one further over a '~' just before it. Example: mask
                // "##~##", caret 3 moves to 1. At caret 0 it throws. The text is returned
                // unchanged.
                if (mask != null) {
                    if (pos <= 0) {
                        throw new ValidationException();
                    }
                    int orgPos = pos;
                    if (mask.charAt(pos-1) == SKIP_CHAR) {
                        afterJump = true;
                        pos--;
                    }
                    if (--pos < 0) pos = orgPos;
                    key = displayMask.charAt(pos);
                    safe = true;
                    source.setCaretPosition(pos);
                    e.consume();
                    return returnedText;
                }
            } else if (keyCode == KeyEvent.VK_KP_RIGHT || keyCode == KeyEvent.VK_RIGHT) {
                // Steps the caret right, and one further over a '~' just ahead. Example: mask
                // "##~##", caret 1 moves to 3; caret 4 throws, because 4+1 is not below the mask
                // length 5, and so does caret 0.
                if (mask != null) {
                    if (pos <= 0) {
                        throw new ValidationException();
                    }
                    int orgPos = pos;
                    if (pos+1 >= mask.length()) {
                        throw new ValidationException();
                    }
                    if (mask.charAt(pos+1) == SKIP_CHAR) {
                        afterJump = true;
                        pos++;
                    }
                    pos++;
                    if (pos < displayMask.length()) {
                        key = displayMask.charAt(pos);
                        safe = true;
                        source.setCaretPosition(pos);
                        e.consume();
                        return returnedText;
                    } else {
                        throw new ValidationException();
                    }
                }
            } else if (key == '\n' || keyCode == KeyEvent.VK_KP_DOWN || keyCode == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_RIGHT || keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_UP || keyCode == KeyEvent.VK_UP) {
                // For an unmasked type, a skip key leaves safe false, so the event is consumed and
                // the text is unchanged.
                skip = true;
            }
            if (mask == null) {
                if (backSpace) {
                    // Backspace at position 0 is consumed and rejected, which makes keyTyped
                    // revert to lastValue.
                    if (pos == 0) {
                        e.consume();
                        throw new ValidationException();
                    }
                    int startPos = source.getSelectionStart();
                    int endPos = source.getSelectionEnd();
                    if (startPos == endPos) {
                        // Removes the character before the caret: "abcd" with caret 2 gives "a" +
                        // "cd" = "acd".
                        sub = sub.substring(0, pos-1);
                        if (pos+1 <= text.length()) {
                            sub = sub + text.substring(pos);
                        }
                    } else {
                        sub = "";
                        if (startPos > 0) {
                            sub = sub + text.substring(0, startPos);
                        }
                        sub = sub + text.substring(endPos);
                    }
                    safe = true;
                } else if (delete) {
                    int startPos = source.getSelectionStart();
                    int endPos = source.getSelectionEnd();
                    if (startPos == endPos) {
                        // Removes the character after the caret: "abcd" with caret 1 gives "acd".
                        // At the last character nothing is appended, so "abcd" with caret 3 gives
                        // "abc".
                        if (pos+1 < text.length()) {
                            sub = sub + text.substring(pos+1);
                        }
                    } else {
                        sub = "";
                        if (startPos > 0) {
                            sub = sub + text.substring(0, startPos);
                        }
                        sub = sub + text.substring(endPos);
                    }
                    safe = true;
                } else if (!skip) {
                    //
                    // Test for characters selected.
                    //
                    int startPos = source.getSelectionStart();
                    int endPos = source.getSelectionEnd();
                    if (startPos != endPos) {
                        sub = "";
                        if (startPos > 0) {
                            sub = sub + text.substring(0, startPos);
                        }
                        sub = sub + text.substring(endPos);
                    }
                    // Inserts the key at the caret: "abc" with caret 1 and key 'x' gives "axbc".
                    sub = sub + key;
                    sub = sub + text.substring(pos);
                    // An unmasked type keeps a typed character only when its context-sensitive
                    // check is enabled and accepts the resulting text; otherwise the key is
                    // consumed.
                    if ( 
                        type.isContextSensitiveMaskEnabled() &&
                        type.isContextSensitiveValid(sub, key, pos) ) {
                        safe = true;
                    }
                }
                if (safe) {
                    returnedText = sub;
                } else {
                    e.consume();
                }
            } else {
                // There is an existing mask
                //
                // Skip other types of keys
                //
                e.consume();
                // Rejects at position 0. Otherwise it steps back over a '~' if needed and puts the
                // display character into the vacated slot. Example: display "__-__", mask "##~##",
                // text "12-34", caret 5 gives "12-3_" with the caret at 4.
                if (backSpace) {
                    if (pos <= 0) {
                        throw new ValidationException();
                    }
                    if (mask.charAt(pos-1) == SKIP_CHAR) {
                        afterJump = true;
                        pos--;
                        sub = sub.substring(0, pos-1);
                    } else {
                        sub = sub.substring(0, pos-1);
                    }
                    pos--;
                    key = displayMask.charAt(pos);
                    safe = true;
                } else if (delete) {
                    // Delete replaces the character at the caret with its display placeholder; at
                    // or past the end of the display mask it throws. Caret 0 on "12-34" gives
                    // "_2-34".
                    safe = true;
                    if (pos < displayMask.length()) {
                        key = displayMask.charAt(pos);
                    } else {
                       throw new ValidationException();
                    }
                    sub = sub.substring(0, pos);
                }
                sub = sub + key;
                // The key replaces, rather than inserts at, the slot under the caret, so a caret
                // at the end of the text cannot type. Typing '7' at caret 0 on "__-__" gives
                // "7_-__".
                if (pos+1 > text.length()) {
                    throw new ValidationException();
                }
                sub = sub + text.substring(pos+1);
                boolean ignoreCase = false;
                // When context checks are enabled, the key must pass both the type's check and the
                // mask class at the caret; otherwise the class alone decides. The classes are '#'
                // digit, 'A' letter or digit, 'U' upper case, 'L' lower case, '?' letter, 'H' hex
                // digit and '*' anything, and any other mask character rejects the key.
                if (pos >= 0 && !safe) {
                    boolean checkChars = false;
                    boolean contextSafe = false;
                    if (type.isContextSensitiveMaskEnabled()) {
                        if (type.isContextSensitiveValid(text, key, pos)) {
                            safe = true;
                            contextSafe = true;
                            checkChars = true;
                        }
                    } else {
                        checkChars = true;
                    }
                    if (checkChars) {
                        if (mask.charAt(pos) == '#') {
                            if ((key >= '0' && key <= '9') || backSpace) safe = true;
                            else if (contextSafe) safe = false;
                        } else if (mask.charAt(pos) == 'A') {
                            ignoreCase = true;
                            if ((key >= 'A' && key <= 'Z') || backSpace) safe = true;
                            else if ((key >= 'a' && key <= 'z') || backSpace) safe = true;
                            else if ((key >= '0' && key <= '9') || backSpace) safe = true;
                            else if (contextSafe) safe = false;
                        } else if (mask.charAt(pos) == 'U') {
                            if ((key >= 'A' && key <= 'Z') || backSpace) safe = true;
                            else if (contextSafe) safe = false;
                        } else if (mask.charAt(pos) == 'L') {
                            if ((key >= 'a' && key <= 'z') || backSpace) safe = true;
                            else if (contextSafe) safe = false;
                        } else if (mask.charAt(pos) == '?') {
                            ignoreCase = true;
                            if ((key >= 'A' && key <= 'Z') || backSpace) safe = true;
                            else if ((key >= 'a' && key <= 'z') || backSpace) safe = true;
                            else if (contextSafe) safe = false;
                        } else if (mask.charAt(pos) == 'H') {
                            ignoreCase = true;
                            if ((key >= '0' && key <= '9') || backSpace) safe = true;
                            else if ((key >= 'a' && key <= 'f') || backSpace) safe = true;
                            else if ((key >= 'A' && key <= 'F') || backSpace) safe = true;
                            else if (contextSafe) safe = false;
                        } else if (mask.charAt(pos) == '*') {
                            ignoreCase = true;
                            safe = true;
                        } else {
                            if (contextSafe) safe = false;
                        }
                    }
                }
                // The candidate text, trimmed, must be a prefix of at least one listed value,
                // compared in lower case for case-insensitive classes. Example: display "   ",
                // mask "UUU", values {"YES","NO"}: typing 'N' gives "N", a prefix of "NO", and is
                // kept; 'X' is rejected.
                if (safe && availableMaskValues != null) {
                    boolean safeInner = false;
                    for (int i=0; i<availableMaskValues.length; i++) {
                        if (availableMaskValues[i] != null) {
                            String val = availableMaskValues[i];
                            if (ignoreCase) {
                                val = val.toLowerCase();
                                String tmp = sub.toLowerCase().trim();
                                if (val.startsWith(tmp)) {
                                    safeInner = true;
                                    break;
                                }
                            } else if (val.startsWith(sub.trim())) {
                                safeInner = true;
                                break;
                            }
                        }
                    }
                    if (!safeInner) {
                        safe = false;
                    }
                }
                if (safe) {
                    returnedText = sub;
                    source.setText(returnedText);
                } else {
                    // On rejection, pos is moved back one so that the caret placement below leaves
                    // the caret where it was.
                    pos--;
                }
                //
                // Skip a position in the display mask
                //
                if (pos+1 < mask.length()) {
                    String chr = String.valueOf( mask.charAt(pos+1) );
                    if (chr.equals( String.valueOf(SKIP_CHAR) )) {
                        beforeJump = true;
                    }
                    if (afterJump) {
                        source.setCaretPosition(pos);
                    } else if (beforeJump) {
                        if (backSpace) {
                            source.setCaretPosition(pos+1);
                        } else {
                            source.setCaretPosition(pos+2);
                        }
                    } else if (backSpace) {
                        source.setCaretPosition(pos);
                    } else {
                        source.setCaretPosition(pos+1);
                    }
                } else {
                    // At the last mask position, the caret goes to the end after typing, or stays
                    // at the slot after backspace.
                    if (backSpace) {
                        source.setCaretPosition(pos);
                    } else {
                        source.setCaretPosition(pos+1);
                    }
                }
            }
            return returnedText;
        }
    }

    /**
     * Returns null when the clipboard holds no string; reading failures are thrown to the caller.
     * The StringSelection argument is only passed as the requestor and is never placed on the
     * clipboard.
     */
    private static final String getClipboardText() throws UnsupportedFlavorException, IOException {
        //Get the string that is in system clipboard
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        //get the contents on the clipboard in a transferable object
        Transferable contents = cb.getContents(new StringSelection("javaObject"));
        if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            String value = (String)contents.getTransferData(DataFlavor.stringFlavor);
            return value;
        }
        return null;
    }

    /**
     * Moves the caret past any '~' positions it lands on when focus arrives; with mask "##~##",
     * caret 2 becomes 3.
     */
    public void focusGained(FocusEvent e) {
        int pos = getCaretPosition();
        String mask = getMask();
        if (mask != null) {
            int charPos = 0;
            for (int i=pos; i<mask.length(); i++) {
                if (mask.charAt(i) == SKIP_CHAR) {
                    charPos++;
                } else {
                    break;
                }
            }
            if (charPos > 0) {
                pos = pos + charPos;
                setCaretPosition(pos);
            }
        }
    }
    
    public void focusLost(FocusEvent e) {
    }

    /**
     * Returns its argument unchanged; both key handlers pass each event through it and stop on
     * null.
     */
    private KeyEvent randomDemo( KeyEvent e) {
        return e;
    }

}
