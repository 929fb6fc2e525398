package com.brivolor.storage;

/**
 * Stand-in for the storage server's engine (StorageEngine), which is not part of this program
 * and cannot be had. The server runs the storage events; LogServlet only holds a reference to
 * one. This stand-in has only the members that the built classes call (none yet).
 */
public class StorageEngine
{
}//end class
