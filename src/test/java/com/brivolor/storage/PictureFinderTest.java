/*
 * The first test starts PictureFinderPanel's main on a daemon thread, finds its window by title,
 * and drives Search, Pause and Cancel through the buttons on the Swing thread. It feeds the test's
 * own dated picture folders to FileEngine.findFiles with the panel as listener, then checks the
 * date tree, the thumbnails, the stamped full view and the refused copy. While the real walk runs,
 * a SecurityManager refuses marker-file writes outside the temporary folder; finally removes it
 * and closes the window without its listeners. The second test calls findFiles directly on a tree
 * with mixed types, a small file, an ignored folder and a symlink loop, and then cancels from
 * inside a listener. Window and dialog lookups poll, because the program updates its screen on
 * other threads.
 */
package com.brivolor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilePermission;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brivolor.exception.DataResourceException;
import com.brivolor.imaging.ThumbnailPanel;
import com.brivolor.testutil.Dialogs;

/**
 * The picture finder (its window, the thumbnails, the demo licence) and the file finder under it.
 */
public class PictureFinderTest
{
    /**
     * MIME types given to findFiles as the kinds of picture to look for.
     */
    private static final String[] TYPES = { "image/tiff", "image/jpeg", "image/gif", "image/bmp", "image/png", "image/jpeg2000", "image/pnm" };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a picture of random dots (grey when flat), size x size pixels, in the given format. */
    private static File picture(File dir, String name, String format, int size, boolean flat) throws Exception
    {
        dir.mkdirs();
        // GIF pictures are drawn into an indexed image, every other format into RGB.
        BufferedImage image = new BufferedImage(size, size, format.equals("gif") ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
        // Seeding with the size makes two pictures of the same size carry the same dots.
        Random random = new Random(size);
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++)
                image.setRGB(x, y, flat ? 0x808080 : random.nextInt());
        File file = new File(dir, name);
        // ImageIO.write returns false when it has no writer for the format, so an unsupported
        // format fails the test here.
        assertTrue(ImageIO.write(image, format, file));
        return file;
    }

    private static void date(File dir, String day) throws Exception
    {
        // Parses the day at 12:00 in the default time zone and sets it as the folder's modified
        // time.
        dir.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day + " 12:00").getTime());
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        // Polls up to 300 times at 100 ms, 30 seconds in all, then fails with the description.
        for (int i = 0; i < 300; i++)
        {
            if (condition.call())
                return;
            Thread.sleep(100);
        }
        fail("waited in vain for " + what);
    }

    private static DefaultMutableTreeNode child(DefaultMutableTreeNode node, String label)
    {
        // A null node, or a label not found, yields null, so path returns null once any label
        // along the way is missing instead of throwing. Labels are compared against String.valueOf
        // of each child's user object.
        for (int i = 0; node != null && i < node.getChildCount(); i++)
            if (label.equals(String.valueOf(((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject())))
                return (DefaultMutableTreeNode) node.getChildAt(i);
        return null;
    }

    private static DefaultMutableTreeNode path(DefaultMutableTreeNode root, String... labels)
    {
        DefaultMutableTreeNode node = root;
        for (String label : labels)
            node = child(node, label);
        return node;
    }

    private static JFrame frame(String title, JFrame other)
    {
        // The other frame is skipped so the full-picture window, which has the same title as the
        // main one, can be told apart from it.
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && title.equals(f.getTitle()) && f != other)
                return (JFrame) f;
        return null;
    }

    private static JDialog dialog()
    {
        // Returns the first showing JDialog in any order Window.getWindows gives.
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing())
                return (JDialog) w;
        return null;
    }

    /**
     * Looks only at the one folder, not its subfolders.
     */
    private static Set<String> markers(File dir)
    {
        Set<String> names = new HashSet<String>();
        for (String name : dir.list())
            if (name.endsWith(".estmp"))
                names.add(name);
        return names;
    }

    @Test
    public void pictureFinderFilesPicturesByDateShowsThemWithTheDemoMarkAndRefusesTheCopy() throws Exception
    {
        File pictures = tmp.newFolder("pictures");
        File holiday = new File(pictures, "holiday"), garden = new File(pictures, "garden"), party = new File(pictures, "party");
        picture(holiday, "beach.png", "png", 160, false);
        File grey = picture(holiday, "grey.bmp", "bmp", 160, true);
        picture(garden, "rose.jpg", "jpeg", 200, false);
        picture(garden, "tiny.png", "png", 10, false);
        picture(party, "cake.gif", "gif", 160, false);
        picture(party, "balloons.jp2", "jpeg2000", 160, false);
        date(holiday, "2019-03-07");
        date(garden, "2021-02-14");
        date(party, "2021-11-23");

        String userDir = System.getProperty("user.dir");
        // The program is started with user.dir pointing at a temporary folder, and the real value
        // is put back once the window is up.
        System.setProperty("user.dir", tmp.newFolder("work").getPath());
        Thread main = new Thread(() -> PictureFinderPanel.main(new String[0]));
        // A daemon thread keeps the program's main from holding the JVM open after the test.
        main.setDaemon(true);
        main.start();
        waitFor("the ES Picture Finder window", () -> frame("ES Picture Finder", null) != null);
        System.setProperty("user.dir", userDir);
        JFrame window = frame("ES Picture Finder", null);
        PictureFinderPanel panel = (PictureFinderPanel) window.getContentPane().getComponent(0);
        JButton pauseButton = Dialogs.find(panel, JButton.class, "Pause");
        try
        {
            // Search walks "/" (fixed in the code): Pause holds the walk where it is, Resume lets it
            // go on. The walk writes a marker file into each folder it enters, which the test refuses
            // outside its own folder, so the walk changes nothing on the machine.
            String own = tmp.getRoot().getCanonicalPath();
            // checkPermission does not call the superclass, so every other action stays allowed.
            // Only writes to a ".estmp" path that does not start with the test's canonical root
            // are refused.
            System.setSecurityManager(new SecurityManager()
            {
                public void checkPermission(Permission p)
                {
                    if (p instanceof FilePermission && p.getActions().contains("write") && p.getName().endsWith(".estmp") && !p.getName().startsWith(own))
                        throw new SecurityException("no marker outside the test's folder");
                }
            });
            // invokeAndWait makes the click run on the Swing thread and return before the status
            // is checked.
            SwingUtilities.invokeAndWait(panel.searchButton::doClick);
            waitFor("the search to begin", () -> "Beginning search for lost pictures...".equals(panel.statusLabel.getText()));
            assertEquals("Cancel", panel.searchButton.getText());
            Thread.sleep(200); // past the search thread's own window updates, which Pause would hold
            SwingUtilities.invokeAndWait(pauseButton::doClick);
            assertEquals("Resume", pauseButton.getText());
            // Two stack traces taken 300 ms apart that match show the search thread is held at one
            // spot.
            String held = Arrays.toString(panel.searchThread.getStackTrace());
            Thread.sleep(300);
            assertEquals(held, Arrays.toString(panel.searchThread.getStackTrace()));
            SwingUtilities.invokeAndWait(pauseButton::doClick);
            assertEquals("Pause", pauseButton.getText());

            // Walking the whole disk takes hours here (/sys links back into itself), so the test's
            // pictures go through the same file search, with the panel listening; then Cancel.
            FileEngine.findFiles(new String[] { pictures.getPath() }, TYPES, new FileListener[] { panel }, new String[] { "temporary internet files" }, 15000);
            // While searching, the search button reads "Cancel", so clicking it again cancels.
            SwingUtilities.invokeAndWait(panel.searchButton::doClick);
            assertEquals("Search cancelled.", panel.statusLabel.getText());
            assertEquals("Search", panel.searchButton.getText());
            assertFalse(pauseButton.isEnabled());
            // Waits up to 10 seconds for the search thread to finish after the cancel.
            panel.searchThread.join(10000);
            assertFalse(panel.searchThread.isAlive());
            System.setSecurityManager(null);
            try
            {
                // With the search cancelled, the panel as listener makes another findFiles call
                // end in DataResourceException instead of taking a file.
                FileEngine.findFiles(new String[] { pictures.getPath() }, TYPES, new FileListener[] { panel }, null, 15000);
                fail("a cancelled search took a file");
            }
            catch (DataResourceException expected)
            {
            }

            // Year / month / day of each picture's folder, then the folder with its count.
            DefaultMutableTreeNode root = panel.root;
            // Each folder sits under its year, month name and two-digit day. garden counts 1 file
            // because tiny.png falls under the size limit.
            waitFor("the dated folders", () -> path(root, "2019", "March", "07", "holiday (2 files)") != null
                    && path(root, "2021", "February", "14", "garden (1 file)") != null
                    && path(root, "2021", "November", "23", "party (2 files)") != null);
            // Years are ordered 2019 before 2021, and within 2021 February comes before November.
            assertTrue(root.getIndex(child(root, "2019")) < root.getIndex(child(root, "2021")));
            assertTrue(child(root, "2021").getIndex(path(root, "2021", "February")) < child(root, "2021").getIndex(path(root, "2021", "November")));

            // Choosing the folder shows its thumbnails, without the file paths in the demo.
            DefaultMutableTreeNode folder = path(root, "2019", "March", "07", "holiday (2 files)");
            // The tree selection is changed on the Swing thread, as Swing requires.
            SwingUtilities.invokeAndWait(() -> panel.tree.setSelectionPath(new javax.swing.tree.TreePath(folder.getPath())));
            ThumbnailPanel thumbnails = panel.thumbnailPanel;
            // Waits until the thumbnail panel sits in the scroll pane inside the panel, drawing
            // has stopped, and both holiday pictures are shown. The second icon must be scaled to
            // 70 pixels high.
            waitFor("the thumbnails", () -> thumbnails.getParent() != null && thumbnails.getParent().getParent() == panel.thumbnailScrollPane
                    && panel.thumbnailScrollPane.getParent() == panel && !thumbnails.drawing && thumbnails.getComponentCount() == 2
                    && ((JButton) thumbnails.getComponent(1)).getIcon().getIconHeight() == 70);
            JButton greyThumbnail = null;
            for (Component c : thumbnails.getComponents())
            {
                // The demo leaves the tooltip unset, while the action command carries the
                // canonical path, which is used here to pick the grey picture.
                assertNull(((JButton) c).getToolTipText());
                if (((JButton) c).getActionCommand().equals(grey.getCanonicalPath()))
                    greyThumbnail = (JButton) c;
            }

            // Clicking one shows the full picture, stamped "DEMO VERSION" in red and black.
            SwingUtilities.invokeLater(greyThumbnail::doClick);
            waitFor("the full picture", () -> frame("ES Picture Finder", window) != null
                    && ((JButton) frame("ES Picture Finder", window).getContentPane().getComponent(0)).getIcon() != null);
            JFrame full = frame("ES Picture Finder", window);
            JButton fullPicture = (JButton) full.getContentPane().getComponent(0);
            BufferedImage shown = (BufferedImage) ((ImageIcon) fullPicture.getIcon()).getImage();
            int red = 0;
            for (int x = 0; x < shown.getWidth(); x++)
                for (int y = 0; y < shown.getHeight(); y++)
                    red += shown.getRGB(x, y) == 0xFFFF0000 ? 1 : 0;
            // The grey picture has no red at all, so any pure red pixel (0xFFFF0000) must come
            // from the stamp. A width over 160 shows the view is larger than the source.
            assertTrue(shown.getWidth() > 160 && red > 0);

            // Clicking the picture offers the copy; after the folder is chosen the demo refuses it.
            File copyTo = tmp.newFolder("copy to");
            // The click may open dialogs that wait for an answer, so it is queued with invokeLater
            // and the loop below answers them.
            SwingUtilities.invokeLater(fullPicture::doClick);
            String refused = null;
            // For up to 30 seconds the loop does three things to whatever dialog is showing. It
            // approves copyTo in any file chooser and presses YES or OK. It reads the message of
            // the "Upgrade Required" dialog before closing it.
            for (int i = 0; i < 300 && refused == null; i++)
            {
                Thread.sleep(100);
                JDialog d = dialog();
                if (d == null)
                    continue;
                List<JFileChooser> chooser = Dialogs.all(d.getContentPane(), JFileChooser.class);
                if (!chooser.isEmpty())
                    SwingUtilities.invokeAndWait(() -> { chooser.get(0).setSelectedFile(copyTo); chooser.get(0).approveSelection(); });
                for (AbstractButton b : Dialogs.all(d.getContentPane(), AbstractButton.class))
                    if ("YES".equals(b.getText()) || "OK".equals(b.getText()))
                    {
                        if ("Upgrade Required".equals(d.getTitle()))
                            refused = Dialogs.all(d.getContentPane(), JTextComponent.class).get(0).getText();
                        SwingUtilities.invokeAndWait(b::doClick);
                    }
            }
            assertEquals("You must purchase a license from Sample Vendor for this feature.", refused);
            // The refusal means nothing is copied into the chosen folder.
            assertEquals(0, copyTo.list().length);
            SwingUtilities.invokeAndWait(full::dispose);
        }
        finally
        {
            System.setSecurityManager(null);
            // Closing the window ends the program (exit 1): the test closes it without its listeners.
            SwingUtilities.invokeAndWait(() -> {
                for (WindowListener l : window.getWindowListeners())
                    window.removeWindowListener(l);
                window.dispose();
            });
        }
    }

    @Test
    public void fileFinderFindsTheTypesOverTheSizeSkipsIgnoredFoldersAndCancels() throws Exception
    {
        File top = tmp.newFolder("top");
        File folder = new File(top, "a");
        File png = picture(folder, "pic.png", "png", 160, false);
        picture(folder, "small.png", "png", 10, false);
        picture(folder, "photo.jpg", "jpeg", 200, false);
        // notes.txt is over the size limit but of none of the asked types, so it must not be
        // found.
        Files.write(new File(folder, "notes.txt").toPath(), new byte[20000]);
        // The folder name differs in case from the ignore entry, and its picture must still be
        // skipped.
        picture(new File(top, "Temporary Internet Files"), "cached.png", "png", 160, false);
        File tif = picture(new File(top, "b/deep"), "scan.tif", "tiff", 160, false);
        // A link from a back to top makes a loop; the exact count of 2 below shows the loop found
        // nothing twice.
        Files.createSymbolicLink(new File(folder, "back").toPath(), top.toPath());
        date(folder, "2019-03-07");
        // Kept so the test can check that the walk leaves the folder's date as it was.
        long folderDate = folder.lastModified();

        List<String> told = new ArrayList<String>();
        FileListener listener = (dir, file) -> told.add(dir + " " + file);
        String[] found = FileEngine.findFiles(new String[] { top.getPath() }, new String[] { "image/png", "image/tiff" },
                new FileListener[] { listener }, new String[] { "temporary internet files" }, 15000);
        Set<String> expected = new HashSet<String>(Arrays.asList(png.getCanonicalPath(), tif.getCanonicalPath()));
        assertEquals(expected, new HashSet<String>(Arrays.asList(found)));
        // Together with the set check, a length of 2 rules out any file found twice.
        assertEquals(2, found.length);
        assertEquals(new HashSet<String>(Arrays.asList(png.getParentFile().getCanonicalPath() + " " + png.getCanonicalPath(),
                tif.getParentFile().getCanonicalPath() + " " + tif.getCanonicalPath())), new HashSet<String>(told));
        assertEquals(2, told.size());
        // The folders keep their dates and no marker stays behind.
        assertEquals(folderDate, folder.lastModified());
        assertEquals(0, markers(top).size() + markers(folder).size());

        // Cancelled at the first file, the walk tells of no other.
        told.clear();
        // cancelFind is called inside the listener at the first file, so the walk must report no
        // further file.
        FileListener canceller = (dir, file) -> { told.add(file); FileEngine.cancelFind(); };
        FileEngine.findFiles(new String[] { top.getPath() }, new String[] { "image/png", "image/tiff" }, new FileListener[] { canceller }, null, 15000);
        assertEquals(1, told.size());
    }
}
