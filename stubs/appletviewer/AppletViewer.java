package appletviewer;

import java.applet.Applet;

import javax.swing.JFrame;

/**
 * Stand-in for the JDK's applet viewer (gone since JDK 11) that shows SolitaireApplet: it does the
 * viewer's part and no more. It puts the applet in a frame, calls init() and start(), and shows
 * the frame; closing the frame ends the program.
 */
public class AppletViewer
{
    /**
     * @param args the applet class, then optionally the width and height of the frame
     * @throws Exception if the applet cannot be built
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.out.println("usage: AppletViewer <applet class> [width height]");
            return;
        }
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        JFrame frame = new JFrame("Applet Viewer: " + args[0]);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        applet.init();
        applet.start();
        frame.setSize(args.length > 2 ? Integer.parseInt(args[1]) : 750, args.length > 2 ? Integer.parseInt(args[2]) : 572);
        frame.setVisible(true);
    }
}
