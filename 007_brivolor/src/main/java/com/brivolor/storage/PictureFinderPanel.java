/*
 * Builds a Swing panel that scans the file system from "/" for image files, sorts each find by the
 * last-modified date of its folder into a year, month, day and folder tree, and shows thumbnails
 * for a selected folder. The Search button starts a background thread that calls
 * FileEngine.findFiles with this panel as the FileListener. Each fileFound call reads the folder
 * time and queues a worker on the event thread, which adds or updates nodes keyed by strings such
 * as "2004-March-07-holiday" in the year, month, day, bottomDirectory and dates maps. Selecting a
 * node starts a thread that draws that folder's thumbnails; drawing threads register in threads
 * and are stopped through abortThreads, which they poll with abort(Object). Search must run first,
 * since the maps stay null until it creates them.
 */
package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.engine.Engine;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.AbortInterface;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.gui.swing.SwingWorker;
import com.brivolor.imaging.ThumbnailPanel;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * This class shows a UI panel for finding lost pictures on a user's computer.
 */
public class PictureFinderPanel extends JPanel implements FileListener, AbortInterface {
	private JButton hideButton;
	private JButton hideSelectionButton;
	/**
	 * Prompt shown in infoLabel when there are no results yet; it is restored on cancel and when a
	 * node is selected before any search.
	 */
	private String BEGIN = "Please click 'Search' to begin searching for lost pictures...";
	final JLabel statusLabel = new JLabel();
	final JButton searchButton = new JButton();
	JLabel infoLabel = new JLabel();
	ThumbnailPanel thumbnailPanel = new ThumbnailPanel();	
	/**
	 * Set by Cancel and cleared by Search; fileFound checks it first and throws VetoException once
	 * it is set.
	 */
	private boolean cancelled = false;	
	
	/**
	 * Maps a folder key (year-month-day-folder) to the ArrayList of file paths found there;
	 * treeItemSelected reads null as "nothing searched yet".
	 */
	private HashMap dates = null;
	private HashMap children = null;
	/**
	 * Keys of folder nodes the user hid; fileFound drops any find whose keys appear here. Each new
	 * search resets it to null.
	 */
	private HashMap hidden = null;	
	/**
	 * The year, month and day maps hold the nodes already made, keyed "2004", "2004-March" and
	 * "2004-March-07", so fileFound reuses a node instead of adding a duplicate.
	 */
	private HashMap year = null;
	private HashMap month = null;
	private HashMap day = null;
	/**
	 * Maps the full folder key to the leaf node whose label carries the file count.
	 */
	private HashMap bottomDirectory = null;
	
	/**
	 * Thread running FileEngine.findFiles; Pause suspends and resumes it and Cancel stops it.
	 */
	Thread searchThread = null;
	/**
	 * Year nodes are added directly under this root and kept in ascending order.
	 */
	final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Discovered pictures");
	final JTree tree = new JTree(root);
	/**
	 * Pane built by ThumbnailPanel for the current selection; null until a selection first shows
	 * thumbnails.
	 */
	JScrollPane thumbnailScrollPane = null;
	// Any threads which want to use the thumbnail panel array must register itself through this list to notify others.
	ArrayList threads = new ArrayList();
	// Threads that are asked to end are stored here until they abort.
	HashMap abortThreads = new HashMap();
	
	private JButton pauseButton;
	/**
	 * Mirrors the Pause/Resume label: true while the search thread is suspended.
	 */
	private boolean pause = false;

	/**
	 * Places every component with fixed bounds and wires Search, the tree selection, Hide
	 * Selection and Pause to their handlers.
	 */
	public PictureFinderPanel() {
		super();
		setPreferredSize(new Dimension(750, 572));
		setSize(725, 572);
		// With no layout manager, each component appears only where its own setBounds call puts
		// it.
		this.setLayout(null);
		
		infoLabel.setDoubleBuffered(true);
		infoLabel.setText(BEGIN); 
		infoLabel.setBounds(10, 10, 331, 16);
		add(infoLabel);
		
		searchButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				search(event.getSource(), event.getActionCommand());
			}
		});
		searchButton.setDoubleBuffered(true);
		searchButton.setText("Search");
		searchButton.setBounds(10, 93, 106, 26);
		// search() reads this action command to choose between starting and cancelling, so it must
		// stay "Search".
		searchButton.setActionCommand("Search");
		add(searchButton);
		
		statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		statusLabel.setDoubleBuffered(true);
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		statusLabel.setBounds(10, 40, 580, 16);
		add(statusLabel);
		
		this.hideButton = new JButton();
		this.hideButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				hide(event.getSource(), event.getActionCommand());
			}
		});
		this.hideButton.setDoubleBuffered(true);
		this.hideButton.setActionCommand("Hide");
		this.hideButton.setText("Hide Group");
		this.hideButton.setBounds(10, 172, 106, 26);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(133, 80, 457, 91);
		add(scrollPane);

		scrollPane.setViewportView(tree);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				treeItemSelected(e);
			
			}
		});

		hideSelectionButton = new JButton();
		hideSelectionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				hideSelection(e);
			}
		});
		hideSelectionButton.setText("Hide Selection");
		hideSelectionButton.setBounds(596, 121, 129, 26);
		// Stays disabled until treeItemSelected finds a selected folder that has files.
		hideSelectionButton.setEnabled(false);
		add(hideSelectionButton);
		
		this.pauseButton = new JButton();
		this.pauseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pauseFileSearch();
			}
		});
		this.pauseButton.setText("Pause");
		this.pauseButton.setBounds(10, 125, 106, 26);
		// Enabled only once a search thread has been started.
		this.pauseButton.setEnabled(false);
		add(pauseButton);
	}
	
	/**
	 * Runs a change to the components on the event thread and waits for it, so that the event
	 * thread never paints them half changed.
	 */
	private static void onEventThread(Runnable change) {
		// On the event thread the change runs directly, because invokeAndWait throws an Error when
		// called from that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			change.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(change);
		} catch (InterruptedException ie) {
			// The wait is abandoned and the interrupt flag restored, so the change may still run
			// later without the caller waiting for it.
			Thread.currentThread().interrupt();
		} catch (java.lang.reflect.InvocationTargetException ite) {
			// An exception thrown by the change is rethrown on the calling thread, wrapped in a
			// RuntimeException.
			throw new RuntimeException(ite.getCause());
		}
	}

	/**
	 * Asks all registered drawing threads to abort and removes the thumbnail pane, if one is shown.
	 * 
	 */
	public void abortDrawingThreads() {
		// Without a pane there is nothing to remove, and registered threads are not marked.
		if (this.thumbnailScrollPane != null) {
			// Tell all drawing threads to abort
			synchronized (this.threads) {
				// Every registered thread is marked; each learns of it only when it next calls
				// abort with itself, and stays listed until then or until its drawing ends.
				for (int x=0; x<this.threads.size(); x++) {
					this.abortThreads.put(this.threads.get(x), this.threads.get(x));
				}
			}
			remove(this.thumbnailScrollPane);
			this.invalidate();
			this.validate();
			this.repaint();		
		}
	}

	/**
	 * This allows other threads to abort if they were asked to abort
	 * 
	 */
	public boolean abort(Object object) {
		// A true answer consumes the request and unregisters the thread, so a second call for the
		// same object returns false.
		synchronized (this.threads) {
			if (this.abortThreads.containsKey(object)) {
				this.abortThreads.remove(object);
				this.threads.remove(object);
				return true;
			}
			return false;
		}
	}

	private void pauseFileSearch() {

		// Toggles between suspending and resuming the search thread; the label always names the
		// action the next click performs.
		if (this.pause) {
			this.pauseButton.setText("Pause");
			this.pause = false;
			this.searchThread.resume();
		} else {
			this.pauseButton.setText("Resume");
			this.pause = true;
			this.searchThread.suspend();
		}
		
	}
	
	private void hideSelection(ActionEvent e) {

		// Each selected path is walked from the root; only folder leaves carry a StringValue, so
		// the root, year, month and day nodes on the path are passed over.
		TreePath[] selectedPaths = this.tree.getSelectionPaths();
		
		this.infoLabel.setText("");
		
		if (selectedPaths != null && selectedPaths.length > 0) {
			for (int x=0; x<selectedPaths.length; x++) {
				TreePath path = selectedPaths[x];
				
				Object[] pathNodes = path.getPath();
				
				boolean found = false;
				
				if (pathNodes != null) {
					for (int i=0; i<pathNodes.length; i++) {
						if (pathNodes[i] != null && pathNodes[i] instanceof DefaultMutableTreeNode) {
							DefaultMutableTreeNode node = ((DefaultMutableTreeNode)pathNodes[i]);
							
							Object userObject = node.getUserObject();
							
							if (userObject instanceof StringValue) {
								String name = ((StringValue)userObject).getName();
								
								if (this.hidden == null) {
									this.hidden = new HashMap();
								}
								

								// Stops the thumbnails still being drawn and takes the pane off
								// the panel before the node disappears.
								abortDrawingThreads();
								
								// The stored folder key, e.g. "2004-March-07-holiday", makes
								// fileFound drop later finds in that folder for the rest of this
								// search.
								this.hidden.put(name, name);

								node.removeFromParent();
								
								tree.repaint();
								SwingUtilities.updateComponentTreeUI(tree);
								
							}
						}
					}
				}
				
			}		
		}
		
		// Selecting the root row fires treeItemSelected, which finds no file list there and clears
		// any remaining thumbnails.
		tree.setSelectionRow(0);
		
		this.hideSelectionButton.setEnabled(false);
		
	}
	
	/**
	 * Each selection gets its own thread so thumbnail loading stays off the event thread; a newer
	 * selection marks all older drawing threads for abort.
	 */
	private void treeItemSelected(final TreeSelectionEvent e) {
		final PictureFinderPanel me = this;
		Thread selectionThread = new Thread() {
			public void run() {

				PictureFinderPanel.this.infoLabel.setText("Scanning for thumbnail images to display...");
				final TreePath path = e.getPath();
				
				Object[] pathNodes = path.getPath();
				
				boolean found = false;
				
				if (pathNodes != null) {
					for (int i=0; i<pathNodes.length; i++) {
						if (pathNodes[i] != null && pathNodes[i] instanceof DefaultMutableTreeNode) {
							DefaultMutableTreeNode node = ((DefaultMutableTreeNode)pathNodes[i]);
							
							Object userObject = node.getUserObject();
							
							// Before the first search dates is null, so the prompt to search is
							// shown again and nothing is drawn.
							if (PictureFinderPanel.this.dates == null) {
								PictureFinderPanel.this.infoLabel.setText(BEGIN);
								return;
							}

							if (userObject != null && userObject instanceof StringValue) {
								
								String name = ((StringValue)userObject).getName();
								// Only a folder leaf's key has a list here; the root, year, month
								// and day nodes hold plain strings and are skipped by the check
								// above.
								ArrayList files = ((ArrayList)PictureFinderPanel.this.dates.get(name));
								
								if (files != null && files.size() > 0) {
									PictureFinderPanel.this.hideSelectionButton.setEnabled(true);
									final String[] fileNames = (String[])files.toArray(new String[0]);
									onEventThread(new Runnable() {
										public void run() {
											// The previous selection's pane comes off before a new
											// one is built, so two panes never overlap.
											if (PictureFinderPanel.this.thumbnailScrollPane != null) {
												me.remove(PictureFinderPanel.this.thumbnailScrollPane);
											}
										}
									});
									found = true;							
									
									// Sets up the thumbnail pane, registers this thread as the active drawer and draws the thumbnails.
									SwingWorker worker = new SwingWorker() {
										public Object construct() {
											onEventThread(new Runnable() {
												public void run() {
											PictureFinderPanel.this.thumbnailScrollPane = PictureFinderPanel.this.thumbnailPanel.setupThumbnails(fileNames.length, null, fileNames.length);
											PictureFinderPanel.this.thumbnailScrollPane.setBorder(new EtchedBorder());
											PictureFinderPanel.this.thumbnailScrollPane.setBounds(133,177,590,385);
											PictureFinderPanel.this.add(PictureFinderPanel.this.thumbnailScrollPane);						
												}
											});
											// The thread registers itself and marks every other
											// registered thread, so only the newest selection
											// keeps drawing; the lock keeps this in step with
											// abort and abortDrawingThreads.
											synchronized (PictureFinderPanel.this.threads) {
											PictureFinderPanel.this.threads.add(Thread.currentThread());
											
											for (int x=0; x<PictureFinderPanel.this.threads.size(); x++) {
												if (PictureFinderPanel.this.threads.get(x) != Thread.currentThread()) {
													PictureFinderPanel.this.abortThreads.put(PictureFinderPanel.this.threads.get(x), PictureFinderPanel.this.threads.get(x));
												}
											}
											}
											
											try {
												// The panel is passed in, giving the drawing access
												// to abort(Object) with its own thread.
												PictureFinderPanel.this.thumbnailPanel.createThumbnailsFromImages(fileNames, me);
											} finally {
												// Runs even when drawing fails or aborts, so no
												// entry for a finished thread stays in either
												// collection.
												synchronized (PictureFinderPanel.this.threads) {
													PictureFinderPanel.this.abortThreads.remove(Thread.currentThread());
													PictureFinderPanel.this.threads.remove(Thread.currentThread());
												}
											}
											
											onEventThread(new Runnable() {
												public void run() {
											PictureFinderPanel.this.thumbnailPanel.refreshDisplay();
											me.invalidate();
											me.validate();
											me.repaint();		
											PictureFinderPanel.this.infoLabel.setText("");											
												}
											});
											return null;
										}
									};	
									
									try {
										worker.construct();
									} catch (Throwable t) {
										t.printStackTrace();
										onEventThread(new Runnable() {
											public void run() {
										PictureFinderPanel.this.infoLabel.setText("");
										if (PictureFinderPanel.this.thumbnailScrollPane != null) {
											me.remove(PictureFinderPanel.this.thumbnailScrollPane);
										}
										me.invalidate();
										me.validate();
										me.repaint();
											}
										});
									}								
								}									
							}
						}
					}
				}
				// A selection with no file list, such as the root, a year, a month or a day, marks
				// every drawing thread and removes the shown pane.
				if (!found) {
					if (PictureFinderPanel.this.thumbnailScrollPane != null) {
						synchronized (PictureFinderPanel.this.threads) {
						for (int x=0; x<PictureFinderPanel.this.threads.size(); x++) {
							PictureFinderPanel.this.abortThreads.put(PictureFinderPanel.this.threads.get(x), PictureFinderPanel.this.threads.get(x));
						}						
						}
						onEventThread(new Runnable() {
							public void run() {
						me.remove(PictureFinderPanel.this.thumbnailScrollPane);
						me.invalidate();
						me.validate();
						me.repaint();						
							}
						});
					}
				}				
			}
		};		
		selectionThread.start();
	}

	/**
	 * Called for each image the search finds, on the search thread. The maps are captured here, so
	 * the queued worker writes into the maps of the search running when the file was found.
	 */
	public void fileFound(String directory, final String fileName) throws DataResourceException, VetoException {
		if (this.cancelled) {
			throw new VetoException();
		}		
		final HashMap finalYear = this.year;
		final HashMap finalMonth = this.month;
		final HashMap finalDay = this.day;
		final HashMap finalBottomDirectory = this.bottomDirectory;
		final HashMap finalDates = this.dates;
		
		// The folder's time is read now, while the search leaves it as it was: the search's marker
		// file in the folder changes it for a moment when it is deleted.
		final long lastMod = new File(directory).lastModified();
		SwingWorker sw = new SwingWorker() {
			
			// Turns a month node's label back into 1 to 12 for ordering; any text other than the
			// first eleven month names yields 12.
			private int convertToIntMonth(String textMonth) {
				if (textMonth.equals("January")) {
					return 1;
				} else if (textMonth.equals("February")) {
					return 2;
				} else if (textMonth.equals("March")) {
					return 3;
				} else if (textMonth.equals("April")) {
					return 4;
				} else if (textMonth.equals("May")) {
					return 5;
				} else if (textMonth.equals("June")) {
					return 6;
				} else if (textMonth.equals("July")) {
					return 7;
				} else if (textMonth.equals("August")) {
					return 8;
				} else if (textMonth.equals("September")) {
					return 9;
				} else if (textMonth.equals("October")) {
					return 10;
				} else if (textMonth.equals("November")) {
					return 11;
				} else {
					return 12;
				}
			}
			
			public Object construct() {
				try {
					File dir = new File(directory);
					Date dt = new Date(lastMod);
					// Date counts years from 1900 and months from 0, so a folder changed in March
					// 2004 gives year 2004 and month 3.
					int year = dt.getYear() + 1900;
					int month = dt.getMonth() + 1;
					int day = dt.getDate();	
					String stringYear = String.valueOf(year);
					
					String stringMonth = String.valueOf(month);
					// Padding only serves the "01" to "12" comparisons below; keys and labels end
					// up with the month name, e.g. 3 becomes "03" and then "March".
					if (stringMonth.length() <= 1) {
						stringMonth = "0" + stringMonth;
					}
					if (stringMonth.equals("01")) {
						stringMonth = "January";
					} else	if (stringMonth.equals("02")) {
						stringMonth = "February";
					} else	if (stringMonth.equals("03")) {
						stringMonth = "March";
					} else	if (stringMonth.equals("04")) {
						stringMonth = "April";
					} else	if (stringMonth.equals("05")) {
						stringMonth = "May";
					} else	if (stringMonth.equals("06")) {
						stringMonth = "June";
					} else	if (stringMonth.equals("07")) {
						stringMonth = "July";
					} else	if (stringMonth.equals("08")) {
						stringMonth = "August";
					} else	if (stringMonth.equals("09")) {
						stringMonth = "September";
					} else	if (stringMonth.equals("10")) {
						stringMonth = "October";
					} else	if (stringMonth.equals("11")) {
						stringMonth = "November";
					} else	if (stringMonth.equals("12")) {
						stringMonth = "December";
					}
					
					String stringDay = String.valueOf(day);
					// A day of 7 becomes "07", so day labels and keys always have two digits;
					// sorting parses them back to numbers.
					if (stringDay.length() <= 1) {
						stringDay = "0" + stringDay;
					}
					String bottomDir = dir.getName();
					// Keys from most to least specific: "2004-March-07-holiday", "2004-March-07",
					// "2004-March", "2004". Only the folder's last name is used, so same-named
					// folders with the same date share one leaf.
					String dayNodeKey = stringYear + "-" + stringMonth + "-" + stringDay + "-" + bottomDir;
					String dayNodeKey2 = stringYear + "-" + stringMonth + "-" + stringDay;
					String dayNodeKey3 = stringYear + "-" + stringMonth;
					String dayNodeKey4 = stringYear;

					// A find is dropped if any of its four keys is in hidden.
					if (PictureFinderPanel.this.hidden != null && (	PictureFinderPanel.this.hidden.containsKey(dayNodeKey) || 
													PictureFinderPanel.this.hidden.containsKey(dayNodeKey2) || 
													PictureFinderPanel.this.hidden.containsKey(dayNodeKey3) || 
													PictureFinderPanel.this.hidden.containsKey(dayNodeKey4)
					)) {
						return null;
					} 

					if (!finalYear.containsKey(stringYear)) {
					    DefaultMutableTreeNode child = new DefaultMutableTreeNode(stringYear);
					    finalYear.put(stringYear, child);
						
						// The new year goes before the first larger year, or at the end; with
						// children 2003 and 2006, 2004 is inserted at index 1.
						int idx = PictureFinderPanel.this.root.getChildCount();
						int yearValue = 0;
						for (int i=0; i<PictureFinderPanel.this.root.getChildCount(); i++) {
							DefaultMutableTreeNode siblingNode = (DefaultMutableTreeNode)PictureFinderPanel.this.root.getChildAt(i);
							String userValue = (String)siblingNode.getUserObject();
							if (userValue != null) {
								yearValue = new Integer(userValue).intValue();
								if (year < yearValue) {
									idx = i;
									break;
								}
							}
						}						
						
						PictureFinderPanel.this.root.insert(child, idx);
						
						// Row 0 is the root; expanding it shows the year nodes.
						for (int i=0; i<100; i++) {
							PictureFinderPanel.this.tree.expandRow(0);						
						}
						PictureFinderPanel.this.tree.repaint();
						SwingUtilities.updateComponentTreeUI(PictureFinderPanel.this.tree);
						
					}
					

					// Months are keyed with their year, so March 2004 and March 2005 get separate
					// nodes.
					if (!finalMonth.containsKey(dayNodeKey3)) {

						DefaultMutableTreeNode parent = ((DefaultMutableTreeNode)finalYear.get(stringYear));
						
					    DefaultMutableTreeNode child = new DefaultMutableTreeNode(stringMonth);
					    finalMonth.put(dayNodeKey3, child);
						
						int idx = parent.getChildCount();
						int monthValue = 0;
						for (int i=0; i<parent.getChildCount(); i++) {
							DefaultMutableTreeNode siblingNode = (DefaultMutableTreeNode)parent.getChildAt(i);
							String userValue = (String)siblingNode.getUserObject();
							if (userValue != null) {
								// Month labels are names, so siblings are compared through
								// convertToIntMonth; a new "March" goes before an existing "June".
								monthValue = convertToIntMonth(userValue);
								if (month < monthValue) {
									idx = i;
									break;
								}
							}
						}						
						
						parent.insert(child, idx);
						
						PictureFinderPanel.this.tree.repaint();
						SwingUtilities.updateComponentTreeUI(PictureFinderPanel.this.tree);
					}

					if (!finalDay.containsKey(dayNodeKey2)) {

						DefaultMutableTreeNode parent = ((DefaultMutableTreeNode)finalMonth.get(dayNodeKey3));
						
					    DefaultMutableTreeNode child = new DefaultMutableTreeNode(stringDay);
					    finalDay.put(dayNodeKey2, child);

						
						int idx = parent.getChildCount();
						int dayValue = 0;
						for (int i=0; i<parent.getChildCount(); i++) {
							DefaultMutableTreeNode siblingNode = (DefaultMutableTreeNode)parent.getChildAt(i);
							String userValue = (String)siblingNode.getUserObject();
							if (userValue != null) {
								// Day labels are parsed back to numbers, so "07" compares as 7 and
								// a new 07 goes before an existing 15.
								dayValue = new Integer(userValue).intValue();
								if (day < dayValue) {
									idx = i;
									break;
								}
							}
						}						
						
						parent.insert(child, idx);
						
						
						
						PictureFinderPanel.this.tree.repaint();
						SwingUtilities.updateComponentTreeUI(PictureFinderPanel.this.tree);
					}					
					
					// A folder leaf and its file list are created together below, so for one key
					// both exist or neither does.
					Object folderNode = finalBottomDirectory.get(dayNodeKey);
					ArrayList files = (ArrayList)finalDates.get(dayNodeKey);
					
					if (folderNode != null && files != null) {
						DefaultMutableTreeNode child = (DefaultMutableTreeNode)folderNode;
						
						if (child != null) { 
							 // The count is taken before the add, so a list of 2 files gives "(3
							 // files)" once the third file is added.
							 StringValue sv = new StringValue(dayNodeKey, bottomDir + " (" + (files.size() + 1) + " files)");						 
							 files.add(fileName);
							 child.setUserObject(sv);
							 ((DefaultTreeModel)PictureFinderPanel.this.tree.getModel()).nodeChanged(child);
							 PictureFinderPanel.this.tree.repaint();
						}
					} else {
						files = new ArrayList();
						files.add(fileName);
						 
						// The day node exists here because the day step above created it when it
						// was missing.
						DefaultMutableTreeNode parent = ((DefaultMutableTreeNode)finalDay.get(dayNodeKey2));
						
						StringValue sv = new StringValue(dayNodeKey, bottomDir + " (1 file)");
						
					    DefaultMutableTreeNode child = new DefaultMutableTreeNode(sv);
					    child.setUserObject(sv);
					    finalBottomDirectory.put(dayNodeKey, child);
					    finalDates.put(dayNodeKey, files);
						
						// Folder leaves are appended in the order found, not sorted.
						int idx = parent.getChildCount();

						parent.insert(child, idx);
						
						
						
						PictureFinderPanel.this.tree.repaint();
						SwingUtilities.updateComponentTreeUI(PictureFinderPanel.this.tree);
					}
					
					PictureFinderPanel.this.statusLabel.setText("Found '" + fileName + "'");
				} catch (Throwable t) {
					// Any failure is logged and the worker returns, so one bad entry ends only its
					// own update.
					Engine.log(t);
				}
				return null;
			}
		};
		
		// The worker changes the tree, so it runs on the event thread: one at a time, between paints.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The worker runs on the event thread, one at a time, between paints.
				sw.construct();
			}
		});
		
	}

	public void hide(Object source, String actionCommand) {
		
	}

	public void search(Object source, String actionCommand) {
		
		// Swap out button
		if (this.searchButton.getActionCommand() == "Search") {
			
			// Start branch: the button becomes Cancel right away, so a second click cancels
			// instead of starting again.
			this.infoLabel.setText("Searching...");	
			this.cancelled = false;
			this.searchButton.setText("Cancel");
			this.searchButton.setActionCommand("Cancel");

			// All maps are rebuilt and the tree emptied so a new search starts from nothing;
			// clearing hidden brings back folders hidden earlier.
			this.dates = new HashMap();			
			this.hidden = null;
			this.children = new HashMap();			
			this.year = new HashMap();
			this.month = new HashMap();
			this.day = new HashMap();
			this.bottomDirectory = new HashMap();
			this.root.removeAllChildren();
			SwingUtilities.updateComponentTreeUI(this.tree);

			final PictureFinderPanel me = this;
			
			this.searchThread = new Thread() {
				public void run() {
					
					// The button was already switched to Cancel before this thread started.
					PictureFinderPanel.this.searchButton.setText("Cancel");
					PictureFinderPanel.this.searchButton.setActionCommand("Cancel");					
					PictureFinderPanel.this.statusLabel.setText("Beginning search for lost pictures...");	
					
					
					// Populate the search criteria for scanning the file system for pictures
					String[] dirs = new String[]{"/"};
					
					// The following are the MIME types we are going to search for
					String[] types = new String[]{	"image/tiff",
							"image/jpeg",
							"image/gif",
							"image/bmp",
							"image/png",
							"image/jpeg2000",
							"image/pnm"
					};

					String[] directoriesToIgnore = new String[]{
							"temporary internet files"
					};				
					
					// Passed to findFiles as the minimum file size, along with the MIME types and
					// ignored folder names above.
					int minimumFileSize = 15000;
					
					try {
						FileListener[] listeners = new FileListener[]{me};
						// Blocks this thread until findFiles returns; this panel is passed as the
						// only listener, which is how fileFound receives the finds.
						String[] foundFiles = FileEngine.findFiles(dirs, types, listeners, directoriesToIgnore, minimumFileSize);
						
						// Once the search returns, the labels and buttons go back to their idle
						// state.
						PictureFinderPanel.this.infoLabel.setText("");					
						PictureFinderPanel.this.statusLabel.setText("Finished searching.");
						PictureFinderPanel.this.searchButton.setText("Search");
						PictureFinderPanel.this.searchButton.setActionCommand("Search");
						PictureFinderPanel.this.pauseButton.setEnabled(false);
						
						if (foundFiles != null) {
							for (int i=0; i<foundFiles.length; i++) {
								Engine.log(foundFiles[i]);
							}
						}
					} catch (Throwable t) {
						Engine.log(t);
					}					
				}
			};
			
			this.searchThread.start();		
			this.pauseButton.setEnabled(true);
		} else {
			// Cancel branch: the flag makes fileFound veto further finds, the thread is then
			// stopped, and the pause state is reset so the next search starts with a "Pause"
			// label.
			this.infoLabel.setText(BEGIN);		
			this.searchButton.setText("Search");
			this.searchButton.setActionCommand("Search");
			this.statusLabel.setText("Search cancelled.");
			this.cancelled = true;	
			this.pauseButton.setEnabled(false);
			this.pause = false;
			this.pauseButton.setText("Pause");
			try {
				this.searchThread.stop();
			} catch (Throwable t) {
				
			}
			
		}
		
			
	}
	
	/**
	 * Stand-alone launcher: sets the data directory, look and feel, license fields and log, then
	 * shows the panel in a frame.
	 */
	public static void main(String[] args) {
		try {
			XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory());
			
			SkinLookAndFeelObject.init();
			LicenseEngine.mp = "fe";
			LicenseEngine.productVersion = FileEngine.getVersion();			
			
			// The log file lies under a "logs" folder in the working directory, which was just set
			// as the data directory.
			String logFilePath = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";			
			
			Log.initialize(logFilePath);
			SkinLookAndFeelObject.init();
				
			try {
				Splash.hide();
			} catch (Throwable t) {}

			PictureFinderPanel panel = new PictureFinderPanel();
			JFrame frame = new JFrame();
			frame.add(panel);
			frame.pack();
			frame.setTitle("ES Picture Finder");
			frame.setVisible(true);
			frame.addWindowListener(new WindowListener() {
				public void windowClosed(WindowEvent arg0) {
					// Closing the window ends the whole process with status 1.
					System.exit(1);
				}
				public void windowOpened(WindowEvent arg0) {
					
				}
				
				public void windowIconified(WindowEvent arg0) {
					
				}
				public void windowDeiconified(WindowEvent arg0) {
					
				}
				public void windowDeactivated(WindowEvent arg0) {
					
				}
				public void windowClosing(WindowEvent arg0) {
					System.exit(1);
				}
				public void windowActivated(WindowEvent arg0) {
					
				}
				
			});
			// The main thread only sleeps; the window listener is what ends the process.
			while(true) {
				try {
					Thread.sleep(60000);
				} catch (Throwable t) {}
			}
		} catch (Throwable t) {
			Engine.log(t);
			// A startup failure is logged and also shown to the user in an error dialog.
			GUIEngine.showFriendlyErrorDialog(t, "the ES Picture Finder Panel");
		}
	}
	
}
