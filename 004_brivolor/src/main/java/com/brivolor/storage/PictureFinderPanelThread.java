/*
 * Files each picture under a year, month, day and directory branch of a JTree, taking the date
 * from the last-modified time of the picture's parent directory. Callers queue a directory and a
 * file name through the two add methods, and each process call takes one pair from the front of
 * both queues. The year, month, day and directory nodes are looked up in the shared maps by
 * combined string keys, so the maps must stay in step with the tree. A pair is dropped if any of
 * its keys appears in the hidden map.
 */
package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.engine.Engine;
import com.brivolor.gui.swing.SwingWorker;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * This module extracts the picture files from the list and inserts
 * the directory entry for the trees if it doesn't already exist.
 */
public class PictureFinderPanelThread extends SwingWorker implements Runnable {
  private boolean abort = false;
  /**
   * Parallel queues guarded by this: entry n of parentDirs belongs with entry n of fileNames, so
   * both add methods must be called once per picture, in the same order.
   */
  private ArrayList parentDirs = new ArrayList();
  private ArrayList fileNames = new ArrayList();
  final HashMap hidden ;
  /**
   * Each map goes from a key to the tree node made for it: the year key, "year-month",
   * "year-month-day" and "year-month-day-directory".
   */
  final HashMap finalYear ;
  final HashMap finalMonth ;
  final HashMap finalDay ;
  final HashMap finalBottomDirectory ;
  final DefaultMutableTreeNode root;
  final JTree tree;
  /**
   * Maps the full "year-month-day-directory" key to the list of file names found under that
   * directory node.
   */
  final HashMap dates;
  final JLabel statusLabel;

  public PictureFinderPanelThread(HashMap _hidden, HashMap year, HashMap month, HashMap day, HashMap bottomDirectory,
                                  DefaultMutableTreeNode _root, JTree _tree, HashMap _dates, JLabel _statusLabel) {
    this.hidden = _hidden;
    this.finalYear = year;
    this.finalMonth = month;
    this.finalDay = day;
    this.finalBottomDirectory = bottomDirectory;
    this.root = _root;
    this.tree = _tree;
    this.dates = _dates;
    this.statusLabel = _statusLabel;
  }

  public void addParentDirectory(String value) {
    synchronized(this) {
      parentDirs.add(value);
    } // sync
  }

  public void addFileName(String value) {
    synchronized(this) {
    fileNames.add(value);
    } // sync
  }

  public void run() {
    process();
  }

  /**
   * Turns a month name back into its number so month nodes can be sorted; any name not listed, not
   * only "December", gives 12.
   */
  private int convertToIntMonth(String monthKey) {
    if (monthKey.equals("January")) return 1;
    else if (monthKey.equals("February")) return 2;
    else if (monthKey.equals("March")) return 3;
    else if (monthKey.equals("April")) return 4;
    else if (monthKey.equals("May")) return 5;
    else if (monthKey.equals("June")) return 6;
    else if (monthKey.equals("July")) return 7;
    else if (monthKey.equals("August")) return 8;
    else if (monthKey.equals("September")) return 9;
    else if (monthKey.equals("October")) return 10;
    else if (monthKey.equals("November")) return 11;
    else return 12;
  }

  /**
   * Handles only one queued pair per call; run and construct each call it once.
   */
  public Object process() {
    try {
      String parentDirectory = null;
      String fileName = null;

      synchronized(this) {
        // If either queue is empty nothing is taken and the method returns at once.
        if (parentDirs.size() > 0 && fileNames.size() > 0) {
          parentDirectory = (String) parentDirs.get(0);
          parentDirs.remove(0);
          fileName = (String) fileNames.get(0);
          fileNames.remove(0);
        } else {
          return (null);
        }
      } // sync

      java.io.File dir = new java.io.File(parentDirectory);
      long lastMod = dir.lastModified();
      java.util.Date dt = new java.util.Date(lastMod);
      // Date.getYear counts from 1900 and getMonth from zero, hence the offsets.
      int year = dt.getYear() + 1900;
      int month = dt.getMonth()+1;
      int day = dt.getDate();

      String yearKey = String.valueOf(year);
      String monthKey = String.valueOf(month);
      // Pads to two digits and then swaps in the month name, so month 3 becomes "03" and then
      // "March".
      if (monthKey.length() <= 1) monthKey = "0" + monthKey;
      if (monthKey.equals("01")) monthKey = "January";
      else if (monthKey.equals("02")) monthKey = "February";
      else if (monthKey.equals("03")) monthKey = "March";
      else if (monthKey.equals("04")) monthKey = "April";
      else if (monthKey.equals("05")) monthKey = "May";
      else if (monthKey.equals("06")) monthKey = "June";
      else if (monthKey.equals("07")) monthKey = "July";
      else if (monthKey.equals("08")) monthKey = "August";
      else if (monthKey.equals("09")) monthKey = "September";
      else if (monthKey.equals("10")) monthKey = "October";
      else if (monthKey.equals("11")) monthKey = "November";
      else if (monthKey.equals("12")) monthKey = "December";
      String dayKey = String.valueOf(day);
      if (dayKey.length() <= 1) dayKey = "0" + dayKey;
      String dirKey = dir.getName();
      // For example a directory named "trip" changed on 7 March 2004 gives "2004-March-07-trip",
      // and the shorter keys drop the trailing parts.
      String combine4 = yearKey + "-" + monthKey + "-" + dayKey + "-" + dirKey;
      String combine3 = yearKey + "-" + monthKey + "-" + dayKey;
      String combine2 = yearKey + "-" + monthKey;
      String combine1 = yearKey;
      // A hidden entry on any level, from the whole year down to one directory, hides the picture.
      if (hidden != null &&
          (hidden.containsKey(combine4) || hidden.containsKey(combine3) || hidden.containsKey(combine2) || hidden.containsKey(combine1))) {
        return (null);
      }

      if (!finalYear.containsKey(yearKey)) {
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(yearKey);
        finalYear.put(yearKey, child);

        // insert in order
        int idx = root.getChildCount();
        // Year labels are parsed as numbers and the new node goes before the first larger year, or
        // at the end; an equal year cannot already be there because finalYear had no entry for it.
        for (int i=0;i < root.getChildCount();i++) {
          DefaultMutableTreeNode oc = (DefaultMutableTreeNode) root.getChildAt(i);
          String uo = (String) oc.getUserObject();
          if (uo != null) {
            int iv = new Integer(uo).intValue();
            if (year < iv) {
              idx = i;
              break;
            }
          }
        }
        root.insert(child, idx);

        // refresh - expand top directory
        for (int i=0;i < 100;i++) {
          tree.expandRow(0);
        }
        tree.repaint();
        SwingUtilities.updateComponentTreeUI(tree);
      }

      if (!finalMonth.containsKey(combine2)) {
        // The year node is always present here, since the step above creates it when missing.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) finalYear.get(yearKey);
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(monthKey);
        finalMonth.put(combine2, child);

        // insert in order
        int idx = parent.getChildCount();
        for (int i=0;i < parent.getChildCount();i++) {
          DefaultMutableTreeNode oc = (DefaultMutableTreeNode) parent.getChildAt(i);
          String uo = (String) oc.getUserObject();
          if (uo != null) {
            // Month nodes hold names, so they are converted back to numbers for the comparison.
            int iv = convertToIntMonth(uo);
            if (month < iv) {
              idx = i;
              break;
            }
          }
        }
        parent.insert(child, idx);
  	    tree.repaint();
	      SwingUtilities.updateComponentTreeUI(tree);
      }

      if (!finalDay.containsKey(combine3)) {
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) finalMonth.get(combine2);
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(dayKey);
        finalDay.put(combine3, child);

        // insert in order
        int idx = parent.getChildCount();
        for (int i=0;i < parent.getChildCount();i++) {
          DefaultMutableTreeNode oc = (DefaultMutableTreeNode) parent.getChildAt(i);
          String uo = (String) oc.getUserObject();
          if (uo != null) {
            // Day labels such as "07" parse back to 7 for the ordering.
            int iv = new Integer(uo).intValue();
            if (day < iv) {
              idx = i;
              break;
            }
          }
        }
        parent.insert(child, idx);
  	    tree.repaint();
	      SwingUtilities.updateComponentTreeUI(tree);
      }

      Object obj = finalBottomDirectory.get(combine4);
      ArrayList al = (ArrayList) dates.get(combine4);
      // An already known directory only gets the file added to its list and a new label, so a
      // third file shows as "trip (3 files)".
      if (obj != null && al != null) {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode) obj;
        if (child != null) {
          al.add(fileName);
          StringValue sv = new StringValue(combine4, dirKey + " (" + al.size() + " files)");
          DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
          model.nodeChanged(child);
          tree.repaint();
          child.setUserObject(sv);
        }
      } else {
        // First file for this directory: a new leaf with a one-file label is appended after any
        // siblings, without sorting, and its list is stored in dates.
        al = new ArrayList();
        al.add(fileName);
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) finalDay.get(combine3);
        StringValue sv = new StringValue(combine4, dirKey + " (1 file)");
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(sv);
        child.setUserObject(sv);
        finalBottomDirectory.put(combine4, child);
        dates.put(combine4, al);

        // append at the end
        int idx = parent.getChildCount();
        parent.insert(child, idx);
    	  tree.repaint();
	      SwingUtilities.updateComponentTreeUI(tree);
      }

      // Only the file's own name, without its path, goes to the status label.
      statusLabel.setText("Found '" + new java.io.File(fileName).getName() + "'");
      return (null);
    } catch (Throwable error) { Engine.log(error);return(null); }
  }

  /**
   * SwingWorker's work step; it runs process for one queued pair and returns no result.
   */
  public Object construct() {
    process();
    return null;
  }

}
