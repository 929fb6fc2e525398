package com.brivolor.storage;

/**
 * Implemented by the class named in PrinterDriverEngineInitializer.setInterfaceClass. By contract,
 * beforeFilesPrinted comes first, then afterFilePrinted once per printed file, then filesPrinted
 * last.
 */
public interface PrinterDriverEngineInterface
{
    /**
     * Fired before the list of files has been printed to the printer.
     *
     * @param values  An array of file paths representing the files to be printed to the printer.
     */
    public void beforeFilesPrinted(String[] values);

    /**
     * Fired after a file is printed to the printer.
     *
     * @param allFiles  All files of the print job.
     * @param index  The index of the printed file.
     * @param values  The file that has been printed to the printer.
     */
    public void afterFilePrinted(String[] allFiles, int index, String values);

    /**
     * Fired after the list of files has been printed to the printer.
     *
     * @param values  An array of file paths representing the files that have been printed to the printer.
     */
    public void filesPrinted(String[] values);

}
