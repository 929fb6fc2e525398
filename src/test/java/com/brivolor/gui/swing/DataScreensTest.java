/*
 * Drives two Swing screens from their real mains. The database settings dialog gets its fields
 * filled and Connect pressed, once with an in-memory HSQLDB URL and once with an unknown JDBC URL.
 * The input-mask demo is typed into with java.awt.Robot. Dialogs are found by title with
 * Dialogs.waitFor and buttons by text with Dialogs.find, and component changes go through the
 * event thread. Code that waits on a dialog runs on daemon threads, which leaves the test thread
 * free to answer it and keeps an open dialog from holding the JVM alive.
 */
package com.brivolor.gui.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.data.DatabaseEngine;
import com.brivolor.data.DatabaseEnginePanel;
import com.brivolor.data.DateValue;
import com.brivolor.data.Value;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.testutil.Dialogs;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The database-settings screen and the input-mask demo, each started from its main (under Xvfb).
 */
public class DataScreensTest
{
    @Before
    public void needsADisplay()
    {
        // Robot and real windows need a display, so on a headless JVM the tests are marked skipped
        // rather than failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    /** Presses Connect, then reads and closes the dialog it opens. */
    private static String connect(JDialog settings, String url, String answerTitle) throws Exception
    {
        // The first three text fields in component order are filled as driver class, URL and user,
        // so this follows the dialog's layout order.
        List<JTextField> fields = Dialogs.all(settings.getContentPane(), JTextField.class);
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText("org.hsqldb.jdbcDriver");
            fields.get(1).setText(url);
            fields.get(2).setText("SA");
        });
        AbstractButton connect = Dialogs.find(settings.getContentPane(), AbstractButton.class, "Connect");
        // invokeLater lets the test thread move on while the click runs and opens its answer
        // dialog, which the test thread then waits for by title.
        SwingUtilities.invokeLater(connect::doClick);
        JDialog answer = Dialogs.waitFor(answerTitle);
        StringBuilder sb = new StringBuilder();
        // Text from every text component and every non-null label is joined in component order,
        // giving the whole message the answer dialog shows.
        for (Component c : Dialogs.all(answer.getContentPane(), Component.class))
            if (c instanceof JTextComponent)
                sb.append(((JTextComponent) c).getText());
            else if (c instanceof javax.swing.JLabel && ((javax.swing.JLabel) c).getText() != null)
                sb.append(((javax.swing.JLabel) c).getText());
        // Pressing OK closes the answer, so the next connect call waits for a fresh dialog.
        SwingUtilities.invokeAndWait(() -> Dialogs.find(answer.getContentPane(), AbstractButton.class, "OK").doClick());
        return sb.toString();
    }

    @Test
    public void databaseSettingsConnectReportsSuccessOrTheError() throws Exception
    {
        Thread main = new Thread(() -> DatabaseEnginePanel.main(new String[0]));
        main.setDaemon(true);
        main.start();
        JDialog settings = Dialogs.waitFor("ES Database Settings");
        try
        {
            // "Message" and "Error" are the answer titles expected for a working and a failing
            // connection.
            assertEquals("Connection successfully obtained!", connect(settings, "jdbc:hsqldb:mem:settingstest", "Message"));
            String error = connect(settings, "jdbc:nosuch:db", "Error");
            // The error text must name both the failure and the URL that was tried.
            assertTrue(error, error.contains("Error trying to get database connection") && error.contains("jdbc:nosuch:db"));
        }
        finally
        {
            // CANCEL is pressed in finally, so the dialog closes even when an assertion above
            // fails.
            SwingUtilities.invokeAndWait(() -> Dialogs.find(settings.getContentPane(), AbstractButton.class, "CANCEL").doClick());
        }
        // Disposed, not only hidden, so that the program ends.
        main.join(10000);
        // join waits up to ten seconds for main to return, and not being displayable shows the
        // dialog was disposed.
        assertFalse(settings.isDisplayable());
    }

    @Test
    public void databaseSettingsKeepTheShowSettingsFlagOnOk() throws Exception
    {
        // ShowGUI is set to true first, so the result shows that OK keeps the flag rather than
        // resetting it.
        EngineInitializer ei = DatabaseEngine.getStaticInitializer();
        ei.setShowGUI(true);
        EngineInitializer[] result = new EngineInitializer[1];
        // The one-element array lets the lambda hand back showDialog's return value, since a
        // lambda can only capture effectively final locals.
        Thread main = new Thread(() -> result[0] = DatabaseEnginePanel.showDialog(null, ei));
        main.setDaemon(true);
        main.start();
        JDialog settings = Dialogs.waitFor("ES Database Settings");
        SwingUtilities.invokeAndWait(() -> Dialogs.find(settings.getContentPane(), AbstractButton.class, "OK").doClick());
        main.join(10000);
        assertTrue(result[0].getShowGUI());
    }

    /**
     * Each character is sent as a key press and release, with '-' mapped to VK_MINUS explicitly.
     * waitForIdle lets the event queue handle every key before the caller reads the text.
     */
    private static void type(Robot robot, String keys)
    {
        for (char c : keys.toCharArray())
        {
            int code = c == '-' ? KeyEvent.VK_MINUS : KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(code);
            robot.keyRelease(code);
        }
        robot.waitForIdle();
    }

    @Test
    public void inputMaskDemoTakesDatesAndRefusesWrongOnes() throws Exception
    {
        JInputMaskTextField.main(new String[0]);
        JFrame frame = null;
        // The frame is polled up to 50 times at 100 ms, about five seconds, because main may show
        // it after returning.
        for (int i = 0; i < 50 && frame == null; i++)
        {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && "Input Mask Test".equals(f.getTitle()))
                    frame = (JFrame) f;
            Thread.sleep(100);
        }
        assertTrue("no Input Mask Test frame", frame != null);
        JFrame shown = frame;
        try
        {
            JInputMaskTextField date = Dialogs.all(frame.getContentPane(), JInputMaskTextField.class).get(0);
            assertEquals(Value.DATE_VALUE, date.getValueType());
            Robot robot = new Robot();
            robot.setAutoDelay(10);
            // Focus is requested on the event thread but arrives later, so it is polled for below
            // before typing.
            SwingUtilities.invokeAndWait(() -> {
                shown.toFront();
                date.requestFocusInWindow();
            });
            for (int i = 0; i < 50 && !date.isFocusOwner(); i++)
                Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> date.setCaretPosition(0));
            // Letters and the '-' the mask already shows are refused; the digits fill the mask.
            type(robot, "2024-a0115");
            // Traced: 2,0,2,4 fill the year, '-' and 'a' are refused, then 0,1 fill the month and
            // 1,5 the day.
            assertEquals("2024-01-15", date.getText());
            Value v = date.getValue();
            assertTrue(String.valueOf(v), v instanceof DateValue);
            assertEquals(java.sql.Date.valueOf("2024-01-15"), ((DateValue) v).getValue());
            // One Ctrl+Z takes back the last digit.
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.keyPress(KeyEvent.VK_Z);
            robot.keyRelease(KeyEvent.VK_Z);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            robot.waitForIdle();
            // '_' marks a mask position with no digit, here the last day digit removed by undo.
            assertEquals("2024-01-1_", date.getText());

            SwingUtilities.invokeAndWait(() -> {
                date.clear();
                date.setCaretPosition(0);
            });
            // The mask takes any digits, so month 13 and day 45 are shown; only getValue checks
            // the date.
            type(robot, "20241345");
            assertEquals("2024-13-45", date.getText());
            try
            {
                date.getValue();
                fail("month 13 must be refused");
            }
            catch (IllegalArgumentException iae)
            {
                assertTrue(iae.getMessage(), iae.getMessage().contains("2024-13-45"));
            }
            // Backspace over the selected month blanks only the month.
            SwingUtilities.invokeAndWait(() -> date.select(5, 7));
            robot.keyPress(KeyEvent.VK_BACK_SPACE);
            robot.keyRelease(KeyEvent.VK_BACK_SPACE);
            robot.waitForIdle();
            assertEquals("2024-__-45", date.getText());

            // A character typed over a selection in the number field replaces only the selection.
            JInputMaskTextField number = Dialogs.all(frame.getContentPane(), JInputMaskTextField.class).get(1);
            SwingUtilities.invokeAndWait(number::requestFocusInWindow);
            for (int i = 0; i < 50 && !number.isFocusOwner(); i++)
                Thread.sleep(100);
            type(robot, "12345");
            // After "12345", positions 1 to 3 cover "23", so typing 9 gives "1" + "9" + "45" =
            // "1945".
            SwingUtilities.invokeAndWait(() -> number.select(1, 3));
            type(robot, "9");
            assertEquals("1945", number.getText());
            // Backspace at the end takes one digit; Backspace at the start takes none.
            for (int k : new int[] {KeyEvent.VK_END, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_HOME, KeyEvent.VK_BACK_SPACE})
            {
                robot.keyPress(k);
                robot.keyRelease(k);
            }
            robot.waitForIdle();
            assertEquals("194", number.getText());
            // Delete over a selection takes only the selection, also for a later Backspace at the start.
            SwingUtilities.invokeAndWait(() -> number.select(0, 1));
            for (int k : new int[] {KeyEvent.VK_DELETE, KeyEvent.VK_HOME, KeyEvent.VK_BACK_SPACE})
            {
                robot.keyPress(k);
                robot.keyRelease(k);
            }
            robot.waitForIdle();
            assertEquals("94", number.getText());
        }
        finally
        {
            // Closing the demo's frame ends the program, so it is only hidden.
            SwingUtilities.invokeAndWait(() -> shown.setVisible(false));
        }
    }
}
