package com.brivolor.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Static-only file copy and move helpers. The protected constructor keeps the class from being
 * instantiated from outside the package.
 */
public class FileCopier {
	protected FileCopier() {
	}

	/**
	 * Starts false, and the only assignment in this class sets it false. Once cleared after a
	 * failed retry, it stays false for every later copy in the process.
	 */
	private static boolean useMemoryMapped = false;

	/**
	* Copies the source file to the destination file.
	* 
	* @param sourceFileName the path to the file to be copied.
	* @param destFileName the path to the destination of the file copy.
	* @return the number of bytes reported by the memory-mapped copier, or 0 if a stream copy was used.
	* @exception NullPointerException if the source file or destination file is null.
	* @exception IOException if there is a problem copying the file.
	**/
	public static long		copy(String sourceFileName, String destFileName)
		throws NullPointerException, IOException
	{
		return copy(FileUtility.getSafeFile(new File(sourceFileName)),
		            FileUtility.getSafeFile(new File(destFileName)));
	}

	/**
	* Copies the source file to the destination file.
	* 
	* @param sourceFileName the path to the source file to be copied.
	* @param dest the path to the destination file of the file copy.
	* @return the number of bytes reported by the memory-mapped copier, or 0 if a stream copy was used.
	* @exception NullPointerException if the source file is null.
	* @exception IOException if there is a problem copying the file.
	**/
	public final static long	copy(String sourceFileName, File dest)
		throws NullPointerException, IOException
	{
		return copy(FileUtility.getSafeFile(new File(sourceFileName)), dest);
	}

	/**
	* Copies the source file to the destination file.
	* 
	* @param source the path to the source file to be copied.
	* @param destFileName the path to the destination file of the file copy.
	* @return the number of bytes reported by the memory-mapped copier, or 0 if a stream copy was used.
	* @exception NullPointerException if the distination file is null.
	* @exception IOException if there is a problem copying the file.
	**/
	public final static long	copy(File source, String destFileName)
		throws NullPointerException, IOException
	{
		return copy(source, FileUtility.getSafeFile(new File(destFileName)));
	}

	/**
	* Copies the source file to the destination file.
	* 
	* @param source the path to the file to be copied.
	* @param dest the path to the destination of the file copy.
	* @return the number of bytes reported by the memory-mapped copier, or 0 if a stream copy was used.
	* @exception NullPointerException if the source file or destination file is null.
	* @exception IOException if there is a problem copying the file.
	**/
	public final static long	copy(File source, File dest)
		throws NullPointerException, IOException, FileNotFoundException
	{
		// Both paths are made canonical before the existence check, so getCanonicalPath can throw
		// IOException even for a missing source. The error message reports the canonical form.
		String inFileName  = source.getCanonicalPath();
		String outFileName = dest.getCanonicalPath();

		if (!source.exists())
			throw new FileNotFoundException("Source file does not exist: " + inFileName);

		// Missing parent directories of the destination are created first, so the output file can
		// be opened.
		FileUtility.createParentDirectories(outFileName);


		if (useMemoryMapped) {
			try {
				long len = MemoryMappedFileCopier.copy(inFileName, outFileName);
	
				FileUtility.verifyFileWrite(dest);
				return len;
			} catch (Throwable t) {
				try {
					long len = MemoryMappedFileCopier.copy(inFileName, outFileName);
		
					FileUtility.verifyFileWrite(dest);
					return len;
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable invalid) {
					useMemoryMapped = false;
				}
			}
		}


		// Reached when memory-mapped copying was off, or was just turned off by the failed retry.
		if (!useMemoryMapped) {
			FileInputStream fis = new FileInputStream(inFileName);

			try {
				FileUtility.safeWrite(new File(outFileName), fis);
			} finally {
				// Closing the input is best effort. A close error is swallowed so it cannot hide
				// the result of safeWrite.
				try {
					fis.close();
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable t) {
					//	Not a big issue
				}
			}
		}

		// A stream copy reports 0, not the number of bytes copied. Callers should not treat the
		// return value as a size.
		return 0;
	}

	/**
	* Moves the source file to the destination file.  Tries a rename as well as a copy/delete, if the rename fails.
	* 
	* @param sourceFileName the path to the file to be moved.
	* @param destFileName the path to the destination of the file move.
	* @return the size of the destination file.
	* @exception NullPointerException if the source file or destination file is null.
	* @exception IOException if there is a problem moving the file.
	**/
	public static long		move(String sourceFileName, String destFileName)
		throws NullPointerException, IOException
	{
		return move(FileUtility.getSafeFile(new File(sourceFileName)),
		            FileUtility.getSafeFile(new File(destFileName)));
	}

	/**
	* Moves the source file to the destination file.  Tries a rename as well as a copy/delete, if the rename fails.
	* 
	* @param sourceFileName the path to the file to be moved.
	* @param destFileName the path to the destination of the file move.
	* @param deleteTries the number of times to try to delete the source file.
	* @return the size of the destination file.
	* @exception NullPointerException if the source file or destination file is null.
	* @exception IOException if there is a problem moving the file.
	**/
	public static long		move(String sourceFileName, String destFileName, int deleteTries)
		throws NullPointerException, IOException
	{
		return move(FileUtility.getSafeFile(new File(sourceFileName)),
		            FileUtility.getSafeFile(new File(destFileName)), deleteTries);
	}

	/**
	* Moves the source file to the destination file.  Tries a rename as well as a copy/delete, if the rename fails.
	* 
	* @param sourceFileName the path to the source file to be moved.
	* @param dest the path to the destination file of the file move.
	* @return the size of the destination file.
	* @exception NullPointerException if the source file is null.
	* @exception IOException if there is a problem moving the file.
	**/
	public final static long	move(String sourceFileName, File dest)
		throws NullPointerException, IOException
	{
		return move(FileUtility.getSafeFile(new File(sourceFileName)), dest);
	}

	/**
	* Moves the source file to the destination file.  Tries a rename as well as a copy/delete, if the rename fails.
	* 
	* @param source the path to the source file to be moved.
	* @param destFileName the path to the destination file of the file move.
	* @return the size of the destination file.
	* @exception NullPointerException if the distination file is null.
	* @exception IOException if there is a problem moving the file.
	**/
	public final static long	move(File source, String destFileName)
		throws NullPointerException, IOException
	{
		return move(source, FileUtility.getSafeFile(new File(destFileName)));
	}

	/**
	* Moves the source file to the destination file.  Tries a rename as well as a copy/delete, if the rename fails.
	* 
	* @param source the file to be moved.
	* @param dest the destination of the file move.
	* @return the size of the destination file.
	* @exception NullPointerException if the source file or destination file is null.
	* @exception IOException if there is a problem moving the file.
	**/
	public final static long	move(File source, File dest)
		throws NullPointerException, IOException, FileNotFoundException
	{
		// One delete try means the source is deleted synchronously, and a failure surfaces as an
		// IOException.
		return move(source, dest, 1);
	}

	/**
	* Moves the source file to the destination file.  Tries a rename as well as a copy/delete, if the rename fails.
	* 
	* @param source the file to be moved.
	* @param dest the destination of the file move.
	* @param deleteTries the number of times to try to delete the source file.
	* @return the size of the destination file.
	* @exception NullPointerException if the source file or destination file is null.
	* @exception IOException if there is a problem moving the file.
	**/
	public final static long	move(final File source, final File dest, final int deleteTries)
		throws NullPointerException, IOException, FileNotFoundException
	{
		String inFileName  = source.getCanonicalPath();
		String outFileName = dest.getCanonicalPath();

		if (!source.exists())
			throw new FileNotFoundException("Source file does not exist: " + inFileName);

		FileUtility.createParentDirectories(outFileName);

		// A rename is tried first. The copy/delete path below only runs when the rename fails.
		boolean renamed = source.renameTo(dest);

		if (!renamed) {
			//	Can't rename, copy instead
			String errMessage = "Source file '" + inFileName + "' could not be moved to '" + dest.getCanonicalPath() + "'";

			// If the source is gone but the destination exists, the move is assumed to have
			// already happened. Nothing is copied and an IOException is thrown.
			if (source.exists() == false && dest.exists()) {
				errMessage += ".  The source file doesn't exist, but the destination does.  The file may have already been moved.";
			} else if (source.exists() && dest.exists()) {
				errMessage += ".  The destination file already exists.";
			} else {
				try {
					FileUtility.copy(source, dest);
					// errMessage becomes null only after a successful copy. A null errMessage is
					// the success marker checked below.
					errMessage = null;
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable copyT) {
					try {
						// A partial destination is removed after a failed copy. Any delete error
						// is dropped so the copy error is the one reported.
						FileUtility.delete(dest);
					} catch (ThreadDeath td) {
						throw td;
					} catch (Throwable delError) {
						//	Have copy error, thus ignore delError
					}

					errMessage += "  An attempt was made to do a copy/delete instead, but the copy failed: " + copyT.getMessage();
				}

				//	The copy succeeded, so remove the original
				if (errMessage == null) {
					// With more than one try, deletion runs on a background thread that tries once
					// per second, up to deleteTries times. move returns without waiting, so the
					// source may still exist afterwards, and a final failure is never reported. An
					// interrupt ends the retries early.
					if (deleteTries > 1) {
						Thread t = new Thread() {
							public void run() {
								boolean res = false;
								int count = 0;

								while (true) {
									res = exec();
									count++;

									if ((res) || (count >= deleteTries))
										return;

									try {
										Thread.sleep(1000);
									} catch (InterruptedException ie) {
										return;
									}
								}
							}

							public boolean exec() {
								try {
									// A source that has already disappeared counts as a successful
									// delete.
									if (!source.exists()) {
										return true;
									} else {
										FileUtility.delete(source);
										return true;
									}
								} catch (ThreadDeath td) {
									throw td;
								} catch (Throwable delError) {
									//	Probably can't delete right now (might be locked). Try again later.
								}

								return false;
							}
						};
						t.start();
					} else {
						// With deleteTries of 1 or less, including 0 or negative values, there is
						// one synchronous attempt.
						try {
							if (source.exists())
								FileUtility.delete(source);
						} catch (ThreadDeath td) {
							throw td;
						} catch (Throwable t) {
							// The destination already holds the copy at this point, so after this
							// exception both files exist.
							errMessage = "Source file '" + inFileName + "' could not be moved to '" + outFileName + "'  An attempt was made to do a copy/delete instead.  The destination file was created, but the deletion of the original file failed: " + t.getMessage();
						}
					}
				}
			}

			if (errMessage != null)
				throw new IOException(errMessage);
		}

		// File.length returns 0 for a destination that does not exist.
		return dest.length();
	}
}
