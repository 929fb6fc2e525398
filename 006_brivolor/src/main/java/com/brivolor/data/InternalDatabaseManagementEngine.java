/*
 * Stores tables as pages of rows, held in memory and in files, and drives them with a small
 * SQL-like dialect parsed one character at a time. create turns a "create cached table" statement
 * into field names, types, sizes and primary-key text and saves it as "<table>.metadata";
 * loadTable replays that file and takes the highest page numbers from the directory listing.
 * insert parses the column and value lists and fills unnamed fields with null, then insertDirect
 * puts the row into the last page in tablePages and each indexed column into tableIndexPages,
 * either writing the page files at once or marking them "dirty" for flush. Pages are serialized
 * HashMaps in "<table>-<n>.data" and "<table>-<n>.indexdata" under getDatabaseDirectory(), keyed
 * by lowercased table names. loadMetaData must load the tables before the index statements,
 * because createIndex accepts only tables already known, and select only parses its clauses into
 * parallel lists through getFields.
 */
package com.brivolor.data;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.performance.TimerUtility;
import com.brivolor.security.LicenseEngine;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public class InternalDatabaseManagementEngine extends DistributedEngine {

	/**
	 * Row pages per table, laid out as described at addTablePage; also the lock the row-page
	 * methods synchronize on. A page missing here may still exist on disk, and getPages reads it
	 * back.
	 */
	private HashMap tablePages = new HashMap();
	/**
	 * Maps each lowercased table name to its field names in declaration order; its key set is the
	 * table list getTableNames returns, and getTableFieldNames fills it lazily from the metadata
	 * file.
	 */
	private HashMap tableFields = new HashMap();
	/**
	 * This map and the next two hold per-column type, size and primary-key text under the key
	 * "<table>.<field>"; create stores a size or key entry only when that part of the statement
	 * was non-empty.
	 */
	private HashMap tableFieldTypes = new HashMap();
	private HashMap tableFieldLengths = new HashMap();
	private HashMap tableFieldKeys = new HashMap();
	/**
	 * Maps a table name to the column names createIndex registered; insertDirect reads it to pick
	 * the values that go to index pages, and both insertDirect and flush(table) lock on it.
	 */
	private HashMap tableIndexes = new HashMap();
	/**
	 * Index pages per table: "<table>MaxPage" to an IntValue, "<table><n>" to page n, and also
	 * each page map itself to its "<table><n>" key, as addTableIndexPage stores them.
	 */
	private HashMap tableIndexPages = new HashMap();

	/**
	 * A new page starts once a map's size, which also counts its "index" and any "dirty" entry,
	 * exceeds the limit: with 1000, a flushed insert sees rows+1 and an unflushed one rows+2, so a
	 * page holds 1000 or 999 rows before the next begins.
	 */
	private int MAX_ROWS_PER_PAGE = 1000;
	private int MAX_ROWS_PER_INDEX_PAGE = 10000;

	public InternalDatabaseManagementEngine() {
		super();
	}

	public InternalDatabaseManagementEngine(String name) throws InitializeException {
		super(name);
	}

	public InternalDatabaseManagementEngine(String name, String xmlString) throws InitializeException {
		super(name, xmlString);
	}

	public InternalDatabaseManagementEngine(String name, DistributedEngineInitializer dei) throws InitializeException {
		super(name, dei);
	}

	/**
	 * The cast needs getProperties() to be an InternalDatabaseManagementEngineInitializer, as
	 * getDefaultEngineInitializer builds; any other initializer type fails with
	 * ClassCastException. Every file path in this class starts from this directory.
	 */
	public final String getDatabaseDirectory() {
		return ((InternalDatabaseManagementEngineInitializer) getProperties()).getDatabaseDirectory();
	}

	public final void setDatabaseDirectory(String value) {
		((InternalDatabaseManagementEngineInitializer) getProperties()).setDatabaseDirectory(value);
	}

	/**
	 * Writes the touched page files at once, unlike insert(statement, false), which only marks
	 * pages dirty for a later flush.
	 */
	private void insert(String statement) throws DataResourceException {
		insert(statement, true);
	}

	/**
	 * Reads "insert into <table> (<fields>) values (<values>)" in one character pass;
	 * insideFields, insideValues and pastFields track which list is open, and characters outside
	 * both lists build the table name. The closing parenthesis of the value list ends the parse,
	 * so anything after it is ignored.
	 */
	private void insert(String statement, boolean flush) throws DataResourceException {

		// The keywords are checked in lower case, and table and field names are stored in lower
		// case. The inserted values keep their case.
		String sl = statement.toLowerCase();

		// The keyword must start the statement, so leading spaces fail this check.
		if (sl.indexOf("insert into ") != 0)
			throw new DataResourceException("syntax: insert into table xxx");

		// Cut from the original statement, so value text keeps its case; 12 is the length of
		// "insert into ".
		String sub = statement.substring(12);
		String tableName = "";
		char lastChar = '~';

		boolean insideFields = false;
		boolean insideValues = false;
		boolean pastFields = false;
		boolean insideQuote = false;

		String field = "";
		String value = "";

		ArrayList fields = new ArrayList();
		ArrayList values = new ArrayList();

		// Counts single quotes in the current value; an odd count means a quote is still open, and
		// it is reset at each value separator.
		int quoteCount = 0;

		for (int j = 0; j < sub.length(); j++) {
			char chr = sub.charAt(j);
			String left = sub.substring(j);

			// Runs once a run of quotes has ended. In the value 'it''s' the run of two before s
			// arrives with quoteCount 3, so literal is 2 and one quote is appended; a lone opening
			// or closing quote gives 0, so the quotes that delimit a value are dropped.
			if (chr != '\'' && lastChar == '\'') {
				// Reaching a separator with an odd count means the value's quote is still open,
				// which is rejected.
				if ((chr == ',' || chr == ')') && quoteCount % 2 != 0)
					throw new DataResourceException("There must be an even number of single quotes for an insert: " + left);
				int run = 0;
				// Counts the consecutive quotes that ended just before position j.
				while (sub.charAt(j - 1 - run) == '\'')
					run++;
				// One quote is subtracted when the run holds the value's first quotes (quoteCount
				// equals run) and one when the count is even, since that run closes the value;
				// each remaining pair stands for one literal quote.
				int literal = run - (quoteCount == run ? 1 : 0) - (quoteCount % 2 == 0 ? 1 : 0);
				for (int z = 0; z < (literal / 2); z++) {
					value += "'";
				}
			}
			// The first parenthesis opens the field list, and after that list the next one opens
			// the value list; opening either a second time while it is open is a syntax error.
			if (chr == '(') {
				if (!pastFields) {
					if (insideFields)
						throw new DataResourceException("syntax: insert into table xxx: " + left);
					insideFields = true;
					field = "";
				} else {
					if (insideValues)
						throw new DataResourceException("syntax: insert into table xxx: " + left);
					insideValues = true;
					value = "";
					quoteCount = 0;
				}
			} else if (chr == ')') {
				// A closing parenthesis ends the value list and the whole parse, or ends the field
				// list and sets pastFields; with neither list open it is a syntax error.
				if (!insideFields) {
					if (insideValues) {
						insideValues = false;
						values.add(value);
						insideQuote = false;
						break;
					} else
						throw new DataResourceException("syntax: insert into table xxx: " + left);
				} else {
					insideFields = false;
					pastFields = true;
					fields.add(field);
				}
			} else if (chr == ' ') {
				// Once a quote has opened a value, spaces are kept in it; elsewhere they only
				// separate tokens.
				if (insideValues && insideQuote)
					value += chr;
				else if (lastChar != ' ' && lastChar != ',') {
					// The first space after the field list must be followed by "values "; j skips
					// those seven characters, so the loop increment lands on the character after
					// them, normally the opening parenthesis of the value list.
					if (pastFields && !insideValues) {
						String nextSub = sub.substring(j + 1);
						if (nextSub.toLowerCase().indexOf("values ") != 0)
							throw new DataResourceException("syntax: insert into table xxx: " + left);
						j += 7;
						continue;
					}
				}
			} else if (chr == ',') {
				// Commas separate fields or values; an empty field name or an empty value such as
				// '' is rejected here.
				if (insideFields) {
					if (field.length() <= 0)
						throw new DataResourceException("syntax: insert into table xxx: " + left);
					fields.add(field);
					field = "";
				} else if (insideValues) {
					if (value.length() <= 0)
						throw new DataResourceException("syntax: insert into table xxx: " + left);
					values.add(value);
					insideQuote = false;
					value = "";
					quoteCount = 0;
				}
			} else if (chr == '\'') {
				// Quotes outside the value list are ignored; inside it they open the value and
				// feed quoteCount, while the quote-run logic adds any literal quotes.
				if (insideValues) {
					insideQuote = true;
					quoteCount++;
				}
			} else if (insideFields)
				field += Character.toLowerCase(chr);
			else if (insideValues) {
				value += chr;
			} else
				tableName += Character.toLowerCase(chr);
			lastChar = chr;
		}

		// Checked before the table lookup, so a count mismatch is reported even for an unknown
		// table.
		if (fields.size() != values.size())
			throw new DataResourceException("The number of values must match the number of fields.");

		// need to fill missing fields.

		String tfields[] = getTableFieldNames(tableName);

		if (tfields == null)
			throw new DataResourceException("There is no table named '" + tableName + "'.");

		// Every named field must exist in the table; both sides were lowercased, by this parse and
		// by create, so the match ignores case.
		for (int i = 0; i < fields.size(); i++) {
			boolean found = false;
			String fv = (String) fields.get(i);
			for (int j = 0; j < tfields.length; j++) {
				if (tfields[j].equals(fv)) {
					found = true;
					break;
				}
			}
			if (!found)
				throw new DataResourceException("There is no field called '" + fv + "' in table '" + tableName + "'");
		}

		// Appends each table field the statement did not name, with a null value, so every row
		// list holds one entry per table field: named fields in statement order, then the rest in
		// table order.
		outer: for (int j = 0; j < tfields.length; j++) {
			String fv = tfields[j];
			for (int i = 0; i < fields.size(); i++) {
				if (((String) fields.get(i)).equals(fv))
					continue outer;
			}
			fields.add(tfields[j]);
			values.add(null);

		}

		insertDirect(tableName, fields, values, flush);

	}

	/**
	 * Writes the dirty pages of every table in tableFields; tables never loaded have no pages to
	 * write.
	 */
	private void flush() throws DataResourceException {
		String[] tables = getTableNames();
		for (int i = 0; i < tables.length; i++) {
			flush(tables[i]);
		}
	}

	/**
	 * Writes each page marked "dirty" to its file and then clears the mark, row pages first and
	 * index pages second. The name is lowercased to match the keys that create and insert use.
	 */
	private void flush(String tableName) throws DataResourceException {
		tableName = tableName.toLowerCase();
		synchronized (tablePages) {
			HashMap[] maps = getDirtyPages(tableName);
			if (maps != null) {
				String dd = getDatabaseDirectory();
				try {
					for (int i = 0; i < maps.length; i++) {
						// The file number comes from the page's own "index" entry, set when the
						// page was added, so a page returns to the same file on every write.
						String filePath = dd + File.separator + tableName + "-" + maps[i].get("index") + ".data";
						byte[] bytes = SerialUtility.serialize(maps[i]);
						FileUtility.write(filePath, bytes);
						// Clearing the mark keeps a later flush from rewriting pages that have not
						// changed.
						maps[i].remove("dirty");
					}
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
			}
		}

		synchronized (tableIndexes) {
			HashMap[] maps = getDirtyIndexPages(tableName);
			if (maps != null) {
				String dd = getDatabaseDirectory();
				try {
					for (int i = 0; i < maps.length; i++) {
						String filePath = dd + File.separator + tableName + "-" + maps[i].get("index") + ".indexdata";
						byte[] bytes = SerialUtility.serialize(maps[i]);
						FileUtility.write(filePath, bytes);
						maps[i].remove("dirty");
					}
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
			}

		}

	}

	/**
	 * Loads every row page of the table into tablePages, skipping pages already in memory; without
	 * a known MaxPage nothing is loaded.
	 */
	private void loadAllPages(String tableName) throws DataResourceException {
		tableName = tableName.toLowerCase();
		synchronized (tablePages) {
			getPages(tableName);
		}
	}

	/**
	 * Drops the table's in-memory row pages but keeps its MaxPage entry, so getPages and
	 * loadAllPages can read the pages back from their files. Dirty pages are dropped without being
	 * written, which is why test() flushes before calling this.
	 */
	private void unloadAllPages(String tableName) throws DataResourceException {
		tableName = tableName.toLowerCase();
		synchronized (tablePages) {
			String key = tableName + "MaxPage";
			synchronized (tablePages) {
				IntValue mp = (IntValue) tablePages.get(key);
				if (mp == null)
					return;
				int cap = mp.getValue();
				ArrayList al = new ArrayList(cap);
				for (int i = 0; i <= cap; i++) {
					String newKey = tableName + String.valueOf(i);
					HashMap hm = (HashMap) tablePages.get(newKey);
					if (hm != null)
						unloadTablePage(tableName, hm);
				}
			}
		}
	}

	/**
	 * Appends one row to the table's last page, starting a new page when none is in memory or the
	 * last one is over MAX_ROWS_PER_PAGE, then records each indexed column's value against the row
	 * id. With flush the page file is rewritten now; without it the page is marked "dirty" for
	 * flush(table).
	 */
	private void insertDirect(String tableName, ArrayList fields, ArrayList values, boolean flush) throws DataResourceException {
		String id = null;
		synchronized (tablePages) {
			// Null also when the MaxPage page is not in memory, for example right after loadTable:
			// addTablePage then opens page max+1, so with files t-0.data and t-3.data the next
			// insert goes to a new page 4, not into page 3.
			HashMap lastPage = getLastPage(tableName);
			if (lastPage == null) {
				HashMap page = new HashMap(MAX_ROWS_PER_PAGE);
				lastPage = page;
				addTablePage(tableName, page);
			} else if (lastPage.size() > MAX_ROWS_PER_PAGE) {
				HashMap page = new HashMap(MAX_ROWS_PER_PAGE);
				lastPage = page;
				addTablePage(tableName, page);
			}
			// Rows are keyed by the first value in statement order, not by a declared primary key;
			// a repeat of that value on the same page replaces the earlier row.
			id = (String) values.get(0);
			lastPage.put(id, values);
			if (flush) {
				try {

					String dd = getDatabaseDirectory();
					String filePath = dd + File.separator + tableName + "-" + lastPage.get("index") + ".data";
					byte[] bytes = SerialUtility.serialize(lastPage);
					FileUtility.write(filePath, bytes);
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				lastPage.remove("dirty");
			} else {
				lastPage.put("dirty", "true");
			}

		}
		// Each column registered by createIndex is matched against the row's field list to find
		// its value; a table without indexes skips this step.
		synchronized (tableIndexes) {
			ArrayList indexes = (ArrayList) tableIndexes.get(tableName);
			if (indexes != null) {
				for (int i = 0; i < indexes.size(); i++) {
					String s = (String) indexes.get(i);
					for (int j = 0; j < fields.size(); j++) {
						String s2 = (String) fields.get(j);
						if (s.equals(s2)) {
							insertIndexValue(tableName, s, values.get(j), id, flush);
						}
					}
				}
			}
		}

	}

	/**
	 * Adds one entry to the table's last index page, opening a new page past
	 * MAX_ROWS_PER_INDEX_PAGE, and writes the page or marks it dirty the same way insertDirect
	 * does for rows.
	 */
	private void insertIndexValue(String tableName, String field, Object value, String id, boolean flush) throws DataResourceException {
		HashMap lastPage = getLastIndexPage(tableName);
		if (lastPage == null) {
			HashMap page = new HashMap(MAX_ROWS_PER_INDEX_PAGE);
			lastPage = page;
			addTableIndexPage(tableName, page);
		} else if (lastPage.size() > MAX_ROWS_PER_INDEX_PAGE) {
			HashMap page = new HashMap(MAX_ROWS_PER_INDEX_PAGE);
			lastPage = page;
			addTableIndexPage(tableName, page);
		}
		// An index page maps each column and value pair to a row id, so the indexed columns of a
		// table share the page without mixing. A pair that repeats on the same page overwrites the
		// id stored before it.
		lastPage.put(java.util.Arrays.asList(field, value), id);
		if (flush) {
			try {

				String dd = getDatabaseDirectory();
				String filePath = dd + File.separator + tableName + "-" + lastPage.get("index") + ".indexdata";
				byte[] bytes = SerialUtility.serialize(lastPage);
				FileUtility.write(filePath, bytes);
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
			lastPage.remove("dirty");
		} else {
			lastPage.put("dirty", "true");
		}
	}

	/**
	 * Looks up the page numbered by MaxPage; null means either that no page was ever added or that
	 * this page is not loaded.
	 */
	private HashMap getLastPage(String table) {
		String key = table + "MaxPage";
		synchronized (tablePages) {
			IntValue mp = (IntValue) tablePages.get(key);
			if (mp == null)
				return null;
			String newKey = table + mp.getValue();
			return (HashMap) tablePages.get(newKey);
		}
	}

	private HashMap getLastIndexPage(String table) {
		String key = table + "MaxPage";
		synchronized (tableIndexPages) {
			IntValue mp = (IntValue) tableIndexPages.get(key);
			if (mp == null)
				return null;
			String newKey = table + mp.getValue();
			return (HashMap) tableIndexPages.get(newKey);
		}
	}

	/**
	 * Returns pages 0 through MaxPage, reading any page not in memory from its file and caching
	 * it; returns null when the table has no MaxPage entry, and a failure in loadPage ends the
	 * call with DataResourceException.
	 */
	private HashMap[] getPages(String table) throws DataResourceException {
		String key = table + "MaxPage";
		synchronized (tablePages) {
			IntValue mp = (IntValue) tablePages.get(key);
			if (mp == null)
				return null;
			int cap = mp.getValue();
			ArrayList al = new ArrayList(cap);
			// The bound is inclusive because MaxPage is the highest page number, not a count:
			// MaxPage 2 covers pages 0, 1 and 2.
			for (int i = 0; i <= cap; i++) {
				String newKey = table + String.valueOf(i);
				HashMap hm = (HashMap) tablePages.get(newKey);
				if (hm == null) {
					hm = loadPage(table, i);
					if (hm != null)
						tablePages.put(newKey, hm);
				}
				if (hm != null)
					al.add(hm);
			}
			return (HashMap[]) al.toArray(new HashMap[0]);
		}
	}

	/**
	 * Collects the loaded index pages that carry a "dirty" entry; pages not in memory are skipped.
	 */
	private HashMap[] getDirtyIndexPages(String table) throws DataResourceException {
		String key = table + "MaxPage";
		synchronized (tableIndexPages) {
			IntValue mp = (IntValue) tableIndexPages.get(key);
			if (mp == null)
				return null;
			int cap = mp.getValue();
			ArrayList al = new ArrayList(cap);
			for (int i = 0; i <= cap; i++) {
				String newKey = table + String.valueOf(i);
				HashMap hm = (HashMap) tableIndexPages.get(newKey);
				if (hm != null) {
					if (hm.containsKey("dirty"))
						al.add(hm);
				}
			}
			return (HashMap[]) al.toArray(new HashMap[0]);
		}
	}

	/**
	 * Same as getDirtyIndexPages, but over the row pages in tablePages.
	 */
	private HashMap[] getDirtyPages(String table) throws DataResourceException {
		String key = table + "MaxPage";
		synchronized (tablePages) {
			IntValue mp = (IntValue) tablePages.get(key);
			if (mp == null)
				return null;
			int cap = mp.getValue();
			ArrayList al = new ArrayList(cap);
			for (int i = 0; i <= cap; i++) {
				String newKey = table + String.valueOf(i);
				HashMap hm = (HashMap) tablePages.get(newKey);
				if (hm != null) {
					if (hm.containsKey("dirty"))
						al.add(hm);
				}
			}
			return (HashMap[]) al.toArray(new HashMap[0]);
		}
	}

	/**
	 * Reads "<dir>/<table>-<page>.data" and deserializes it as a HashMap; any failure, including a
	 * file that holds another type, is rethrown as DataResourceException.
	 */
	private HashMap loadPage(String tableName, int page) throws DataResourceException {
		String dd = getDatabaseDirectory();
		try {
			String filePath = dd + File.separator + tableName + "-" + String.valueOf(page) + ".data";
			byte[] bytes = FileUtility.read(filePath);
			return (HashMap) SerialUtility.deserialize(bytes);
		} catch (Throwable ioe) {
			throw new DataResourceException(ioe.getMessage(), ioe);
		}
	}

	/**
	 * Parses "create index <name> on <table>(<column>)" from the lowercased statement: the first
	 * space ends the index name, the word "on" must follow, the characters up to "(" form the
	 * table name and those up to ")" the column.
	 */
	private void createIndex(String statement, boolean writeFile) throws DataResourceException {
		String sl = statement.toLowerCase();
		if (sl.indexOf("create index ") != 0)
			throw new DataResourceException("syntax: create index xxx");

		boolean pastTableName = false;
		boolean pastField = false;
		boolean pastOn = false;

		// 13 is the length of "create index ".
		String sub = sl.substring(13);
		String tableName = "";
		String fieldName = "";
		String columnName = "";
		String on = "";
		char lastChar = '~';

		for (int j = 0; j < sub.length(); j++) {
			char chr = sub.charAt(j);
			String left = sub.substring(j);

			if (chr == '(') {
				pastTableName = true;
			} else if (chr == ')')
				break;
			else if (chr == ' ') {
				// Spaces count only until "on" is accepted and are ignored after it, so "on t (c)"
				// and "on t(c)" parse the same.
				if (lastChar != ' ' && !pastOn) {
					if (!pastField)
						pastField = true;
					else if (!pastOn) {
						if (on.equals("on"))
							pastOn = true;
						else
							throw new DataResourceException("syntax: create index xxx: " + left);
					} else if (!pastTableName) {
						pastTableName = true;
					}
				}
			} else if (!pastField)
				fieldName += chr;
			else if (!pastOn)
				on += chr;
			else if (!pastTableName)
				tableName += chr;
			else
				columnName += chr;
			lastChar = chr;
		}

		// The table must already be in tableFields; unlike insert, this check does not load a
		// table from its metadata file, which is why loadMetaData loads the tables first.
		String[] tableNames = getTableNames();
		boolean found = false;
		for (int i = 0; i < tableNames.length; i++) {
			if (tableNames[i].equals(tableName)) {
				found = true;
				break;
			}
		}

		if (!found)
			throw new DataResourceException("There is no table named '" + tableName + "'.");

		String[] fields = getTableFieldNames(tableName);
		found = false;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equals(columnName)) {
				found = true;
				break;
			}
		}

		if (!found)
			throw new DataResourceException("There is no field named '" + columnName + "' in table '" + tableName + "'.");

		// From now on insertDirect sends this column's values to index pages; rows inserted before
		// this call get no index entries.
		ArrayList indexes = (ArrayList) tableIndexes.get(tableName);
		if (indexes == null) {
			indexes = new ArrayList();
			tableIndexes.put(tableName, indexes);
		}
		indexes.add(columnName);

		// The original statement, not the lowercased copy, goes to "<table>.indexmetadata" so that
		// loadMetaData can replay it with writeFile false.
		if (writeFile) {

			String dd = getDatabaseDirectory();
			String fn = dd + File.separator + tableName + ".indexmetadata";
			try {
				FileUtility.write(fn, statement.getBytes());
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}

		}
	}

	/**
	 * Parses "create cached table <name>(<field> <type>[(<size>)] [primary key], ...)" from the
	 * lowercased statement into parallel lists of names, types, sizes and key text, then stores
	 * them in the table maps. With writeFile it also saves the original statement as
	 * "<table>.metadata" and refuses a table whose file exists; loadTable calls it with writeFile
	 * false.
	 */
	private void create(String statement, boolean writeFile) throws DataResourceException {

		String sl = statement.toLowerCase();

		if (sl.indexOf("create cached table ") != 0)
			throw new DataResourceException("syntax: create cached table xxx");

		// 20 is the length of "create cached table ".
		String sub = sl.substring(20);

		boolean insideCreate = false;
		boolean insideFieldSize = false;
		boolean pastFieldName = false;
		boolean pastFieldType = false;
		boolean pastFieldSize = false;

		String tableName = "";
		String fieldName = "";
		String fieldType = "";
		String fieldSize = "";

		ArrayList keys = new ArrayList();
		ArrayList fieldNames = new ArrayList();
		ArrayList fieldTypes = new ArrayList();
		ArrayList fieldSizes = new ArrayList();

		char lastChar = '~';
		String primaryKey = "";

		for (int j = 0; j < sub.length(); j++) {
			char chr = sub.charAt(j);
			String left = sub.substring(j);

			// The first parenthesis opens the column list and resets the per-field state, which
			// also undoes the pastFieldName set by a space after the table name; a later one opens
			// a field's size.
			if (chr == '(') {
				if (!insideCreate) {
					insideCreate = true;
					fieldSize = "";
					fieldName = "";
					fieldType = "";
					primaryKey = "";
					pastFieldName = false;
					pastFieldType = false;
				} else if (insideCreate && insideFieldSize) {
					throw new DataResourceException("syntax: create cached table xxx: " + left);
				} else {
					if (!insideFieldSize) {
						insideFieldSize = true;
						pastFieldType = true;
						pastFieldSize = false;
					} else if (pastFieldName)
						pastFieldType = true;
				}
			} else if (chr == ')') {
				// Inside a size, a closing parenthesis ends the size; otherwise it closes the
				// column list and stores the last field.
				if (!insideCreate) {
					throw new DataResourceException("syntax: create cached table xxx: " + left);
				}

				if (insideFieldSize) {
					pastFieldSize = true;
					insideFieldSize = false;
				} else {
					insideCreate = false;
					fieldNames.add(fieldName);
					fieldTypes.add(fieldType);
					fieldSizes.add(fieldSize);
					// Only the words "primary key", in any case, mark a key; any other trailing
					// text stores an empty key.
					if (primaryKey.trim().equalsIgnoreCase("primary key"))
						keys.add(primaryKey.trim());
					else
						keys.add("");
				}

			} else if (chr == ' ') {
				// A space after a field name moves on to the type, a space after the type marks
				// the size as past, and later spaces join the key text; spaces after a space or a
				// comma are ignored. In "id varchar(36) primary key" the key text builds as "
				// primary key" and is then trimmed.
				if (lastChar != ' ' && lastChar != ',') {
					if (!pastFieldName)
						pastFieldName = true;
					else if (!pastFieldType) {
						pastFieldType = true;
					} else if (!pastFieldSize) {
						pastFieldSize = true;
					} else {
						primaryKey += chr;
					}
				}
			} else if (chr == ',') {
				// A comma is accepted only once pastFieldSize is set, by a size's closing
				// parenthesis or by a space after the type, so a first field written as "id int,"
				// is a syntax error.
				if (!pastFieldSize)
					throw new DataResourceException("syntax: create cached table xxx: " + left);
				insideFieldSize = false;
				fieldNames.add(fieldName);
				fieldTypes.add(fieldType);
				fieldSizes.add(fieldSize);
				if (primaryKey.trim().equalsIgnoreCase("primary key"))
					keys.add(primaryKey.trim());
				else
					keys.add("");
				fieldSize = "";
				fieldName = "";
				fieldType = "";
				primaryKey = "";
				pastFieldName = false;
				pastFieldType = false;
			} else if (!insideCreate) {
				tableName += chr;
			} else if (!pastFieldName) {
				fieldName += chr;
			} else if (!pastFieldType) {
				fieldType += chr;
			} else if (!pastFieldSize) {
				fieldSize += chr;
			} else
				primaryKey += chr;

			lastChar = chr;
		}

		// Declaration order is kept here; insert appends unnamed fields in this order and select
		// expands "*" in it.
		String[] values = (String[]) fieldNames.toArray(new String[0]);
		tableFields.put(tableName, values);

		for (int i = 0; i < values.length; i++) {

			// The per-column maps share this key, for example "t.id".
			String key = tableName + "." + values[i];

			String columnValue = (String) fieldTypes.get(i);

			tableFieldTypes.put(key, columnValue);

			columnValue = (String) fieldSizes.get(i);

			if (columnValue != null && columnValue.length() > 0)
				tableFieldLengths.put(key, fieldSizes.get(i));

			columnValue = (String) keys.get(i);

			if (columnValue != null && columnValue.length() > 0)
				tableFieldKeys.put(key, columnValue);

		}
		Engine.log("Creating '" + tableName + "' with " + fieldNames.size() + " fields.");

		if (writeFile) {

			String dd = getDatabaseDirectory();
			String fn = dd + File.separator + tableName + ".metadata";
			// The existence check runs only when writing, so replaying a metadata file through
			// loadTable is not refused.
			boolean exists = FileUtility.exists(fn);
			if (exists)
				throw new DataResourceException("The table '" + tableName + "' already exists.");

			try {
				FileUtility.write(fn, statement.getBytes());
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}
	}

	/**
	 * Checks that the lowercased statement starts with "select " and lets getFields fill parallel
	 * lists; entry i of the where lists is condition i, and conjunction i-1 joins it to the
	 * condition before it. The where values come from the lowercased statement, so they lose their
	 * case.
	 */
	private ValueSet[] select(String statement) throws DataResourceException {
		ValueSet[] vs = null;
		String sl = statement.toLowerCase();

		checkSelectValidity(sl);

		ArrayList fieldAl = new ArrayList();
		ArrayList whereAl = new ArrayList();
		ArrayList conjunctionsAl = new ArrayList();
		ArrayList operatorsAl = new ArrayList();
		ArrayList whereValuesAl = new ArrayList();

		getFields(sl, fieldAl, whereAl, operatorsAl, whereValuesAl, conjunctionsAl);

		String[] fields = (String[]) fieldAl.toArray(new String[0]);
		String[] conjunctions = (String[]) conjunctionsAl.toArray(new String[0]);
		String[] whereFields = (String[]) whereAl.toArray(new String[0]);
		String[] whereValues = (String[]) whereValuesAl.toArray(new String[0]);
		String[] operators = (String[]) operatorsAl.toArray(new String[0]);

		for (int i = 0; i < whereFields.length; i++) {
			String hits[] = getHits(whereFields[i], operators[i], whereValues[i]);

			if (i > 0) {
				String conj = conjunctions[i - 1];

			}
		}

		return vs;
	}

	private String[] getHits(String field, String operator, String value) throws DataResourceException {

		ArrayList hits = new ArrayList();

		return (String[]) hits.toArray(new String[0]);

	}

	private void checkSelectValidity(String sl) throws DataResourceException {
		if (sl.indexOf("select ") != 0)
			throw new DataResourceException("The select statement must start with 'select'");
	}

	/**
	 * Given i at a joined table's token, moves past an "on" condition to the token just before
	 * "where", or to the last token; without "on" it returns i unchanged. For tokens u, on,
	 * t.id=u.id, where with i at u it returns the index of t.id=u.id, and the caller's increment
	 * then reaches "where", which ends the from scan.
	 */
	private static int skipJoinCondition(String[] tokens, int i) {
		if (i + 1 < tokens.length && tokens[i + 1].equals("on")) {
			while (i + 1 < tokens.length && !tokens[i + 1].equals("where"))
				i++;
		}
		return i;
	}

	/**
	 * Splits the lowercased statement on spaces and reads it in stages: optional top and distinct
	 * modifiers, select fields up to "from", tables and joins up to "where", then the where text
	 * one character at a time. Results go into the caller's lists.
	 */
	private void getFields(String sl, ArrayList fields, ArrayList whereFields, ArrayList operators, ArrayList whereValues, ArrayList conjunctions)
			throws DataResourceException {

		String[] tokens = StringValue.splitIntoSubstrings(sl, " ");

		int top = 0;
		boolean distinct = false;
		int fieldsIndex = 1;

		// fieldsIndex moves past each modifier it recognizes, so for "select top 10 id from t" it
		// ends at 3, the token "id".
		for (int i = 1; i < tokens.length; i++) {
			String tok = tokens[i];

			if (tok.equals("top")) {
				if (top > 0)
					throw new DataResourceException("select top was already specified.");
				if (i + 1 < tokens.length) {
					String t1 = tokens[i + 1];
					try {
						// A parse failure and a count of zero or less end in the same syntax
						// message, since the catch also takes the exception thrown inside the try.
						top = Integer.parseInt(t1);
						if (top <= 0)
							throw new DataResourceException("syntax: select top ###");
					} catch (Throwable t) {
						throw new DataResourceException("syntax: select top ###");
					}
					fieldsIndex += 2;
				} else {
					throw new DataResourceException("syntax: select top ###");
				}
			} else if (tok.equals("distinct")) {
				if (distinct)
					throw new DataResourceException("select distinct was already specified.");
				distinct = true;
				fieldsIndex++;
			} else
				break;
		}

		int fromIndex = fieldsIndex;

		boolean needsExpanding = false;
		// Tokens up to "from" are select fields; a "from" right after the modifiers means no
		// fields were given. needsExpanding records whether any field is "*" or has no "table."
		// prefix.
		for (int i = fieldsIndex; i < tokens.length; i++) {
			String tok = tokens[i];

			if (tok.equals("from")) {
				if (i == fieldsIndex)
					throw new DataResourceException("No fields were specified in the select criteria.");
				fromIndex = i + 1;
				break;
			} else if (tok.equals("where"))
				throw new DataResourceException("There from clause is missing before the where clause.");
			else if (tok.equals("order by"))
				throw new DataResourceException("There from clause is missing before the order by clause.");

			if (!needsExpanding) {
				if (tok.indexOf(".") < 0 || tok.equals("*"))
					needsExpanding = true;
			}

			fields.add(tok);
		}

		int whereIndex = -1;
		ArrayList tables = new ArrayList();

		String[] tableNames = getTableNames();

		boolean insidePar = false;

		// The from clause is read here: tables are collected to resolve "*" and bare field names
		// below, and each joined table must already be in tableFields.
		if (needsExpanding) {
			for (int i = fromIndex; i < tokens.length; i++) {
				String tok = tokens[i];

				if (tok.equals("where")) {
					if (i == fromIndex)
						throw new DataResourceException("No tables where specified in the from clause.");
					whereIndex = i + 1;
					break;
				} else if (tok.equals("order by"))
					throw new DataResourceException("There from clause is missing before the order by clause.");

				// The first table is not looked up here; getTableFieldNames loads it or throws
				// during expansion.
				tables.add(tok);
				if (i + 1 < tokens.length) {
					String next = tokens[i + 1];

					if (next.equals("inner")) {
						i++;
						if (i + 1 < tokens.length) {
							next = tokens[i + 1];
							if (next.equals("join")) {
								i++;
								if (i + 1 < tokens.length) {
									next = tokens[i + 1];
									i++;
									boolean found = false;

									for (int x = 0; x < tableNames.length; x++) {
										if (next.equals(tableNames[x])) {
											found = true;
											break;
										}
									}

									if (!found)
										throw new DataResourceException("There is no table named '" + next + "'");
									tables.add(next);
									i = skipJoinCondition(tokens, i);

								} else
									throw new DataResourceException("syntax: inner join");

							} else
								throw new DataResourceException("syntax: inner join");

						} else
							throw new DataResourceException("syntax: inner join");

					} else if (next.equals("left")) {
						i++;
						if (i + 1 < tokens.length) {
							next = tokens[i + 1];
							if (next.equals("outer")) {
								i++;
								if (i + 1 < tokens.length) {
									next = tokens[i + 1];
									if (next.equals("join")) {
										i++;
										if (i + 1 < tokens.length) {
											next = tokens[i + 1];
											i++;
											boolean found = false;

											for (int x = 0; x < tableNames.length; x++) {
												if (next.equals(tableNames[x])) {
													found = true;
													break;
												}
											}

											if (!found)
												throw new DataResourceException("There is no table named '" + next + "'");
											tables.add(next);
											i = skipJoinCondition(tokens, i);

										} else
											throw new DataResourceException("syntax: left outer join");

									}

								} else
									throw new DataResourceException("syntax: left outer join");

							} else
								throw new DataResourceException("syntax: left outer join");

						} else
							throw new DataResourceException("syntax: left outer join");

					}
				}
			}

			// With a single table, "*" becomes every field of that table as "table.field", and a
			// bare name becomes the first table field that matches it without regard to case;
			// replacements are appended at the end, so the final order can differ from the
			// statement.
			outer: for (int i = 0; i < fields.size(); i++) {

				String tok = (String) fields.get(i);
				if (tok.equals("*")) {
					for (int j = 0; j < tables.size(); j++) {
						String table = (String) tables.get(j);
						String[] fieldNames = getTableFieldNames(table);
						fields.remove(i);
						i--;
						for (int x = 0; x < fieldNames.length; x++) {
							fields.add(table + "." + fieldNames[x]);
						}
					}
				} else if (tok.indexOf(".") < 0) {
					fields.remove(i);
					i--;
					boolean found = false;
					for (int j = 0; j < tables.size(); j++) {
						String table = (String) tables.get(j);
						String[] fieldNames = getTableFieldNames(table);
						for (int x = 0; x < fieldNames.length; x++) {
							if (fieldNames[x].equalsIgnoreCase(tok)) {
								found = true;
								fields.add(table + "." + fieldNames[x]);
								continue outer;
							}
						}
					}
					if (!found)
						throw new DataResourceException("No tables contain the field '" + tok + "'.");
				}
			}
		}

		int orderByIndex = -1;

		// The tokens after "where" are joined again and scanned one character at a time, cycling
		// through field, operator, value and conjunction; a space, an operator character or a
		// quote ends each part.
		if (whereIndex > 0) {

			needsExpanding = false;

			boolean insideQuote = false;
			boolean pastWhereField = false;
			boolean pastWhereValue = false;
			boolean pastConjunction = false;
			boolean pastOperator = false;

			int quoteCount = 0;

			char lastChar = '~';

			String whereField = "";
			String whereValue = "";
			String conjunction = "";
			String operator = "";

			String newTok = "";

			for (int i = whereIndex; i < tokens.length; i++) {
				if (i > whereIndex)
					newTok += " ";
				newTok += tokens[i];
			}

			String tok = newTok;
			// For "id='abc' and x=5" the lists get fields id and x, operators = and =, values abc
			// and 5, and the conjunction and.
			for (int x = 0; x < tok.length(); x++) {
				char chr = tok.charAt(x);
				if (!insideQuote) {
					if (chr == ' ') {
						if (!pastWhereField) {
							pastWhereField = true;
							if (!needsExpanding) {
								if (whereField.indexOf(".") < 0 || whereField.equals("*"))
									needsExpanding = true;
							}
							whereFields.add(whereField);
							whereField = "";
							continue;
						} else if (!pastOperator && pastWhereField) {
							pastOperator = true;
							operators.add(operator);
							operator = "";
							continue;
						} else if (!pastWhereValue && pastOperator) {
							pastWhereValue = true;
							whereValues.add(whereValue);
							whereValue = "";
							continue;
						} else if (!pastConjunction && pastWhereValue) {
							pastConjunction = true;
							conjunctions.add(conjunction);
							conjunction = "";

							pastWhereField = false;
							pastWhereValue = false;
							pastOperator = false;
							pastConjunction = false;
							continue;
						}
					} else if (!pastWhereField
							&& (chr == '=' || chr == '!' || chr == '<' || chr == '>')) {
						if (!pastWhereField) {
							pastWhereField = true;
							if (!needsExpanding) {
								if (whereField.indexOf(".") < 0 || whereField.equals("*"))
									needsExpanding = true;
							}
							whereFields.add(whereField);
							whereField = "";
						}
						operator += chr;
						continue;
					} else if (chr == '\'') {
						if (!pastOperator) {
							pastOperator = true;
							operators.add(operator);
							operator = "";
							insideQuote = true;
						} else {
							insideQuote = true;
						}
						quoteCount++;
						continue;
					} else {
						if (pastWhereValue) {
							conjunction = conjunction + chr;
						} else if (pastOperator) {
							whereValue = whereValue + chr;
						} else if (pastWhereField) {
							// When a value follows an operator with no space, as in x=5, the first
							// character that is not an operator ends the operator; multi-character
							// operators such as <= or != keep building until then.
							char oc = operator.length() > 0 ? operator.charAt(operator.length() - 1) : ' ';
							if ((oc == '=' || oc == '!' || oc == '<' || oc == '>') && chr != '=' && chr != '!' && chr != '<' && chr != '>') {
								pastOperator = true;
								operators.add(operator);
								operator = "";
								whereValue = whereValue + chr;
							} else
								operator = operator + chr;
						} else {
							whereField = whereField + chr;
						}
					}
				} else {
					// Inside a quote, quote characters are not kept and only raise quoteCount; a
					// space with an even count closes the value, while a space with an odd count
					// stays in it.
					if (chr == '\'') {
						if (lastChar != '\'')
							quoteCount++;
					} else {
						if (chr == ' ' && quoteCount % 2 == 0) {
							insideQuote = false;
							whereValues.add(whereValue);
							lastChar = '~';
							whereValue = "";
							quoteCount = 0;
							pastWhereValue = true;
						}
						if (insideQuote)
							whereValue = whereValue + chr;
					}
				}
			}

			// Takes the last value, which no later space closed.
			if (whereValue.length() > 0)
				whereValues.add(whereValue);

			if (needsExpanding) {

				for (int i = 0; i < whereFields.size(); i++) {
					tok = (String) whereFields.get(i);
					if (tok.indexOf(".") < 0) {
						outer: for (int j = 0; j < tables.size(); j++) {
							String table = (String) tables.get(j);
							String[] fieldNames = getTableFieldNames(table);
							whereFields.remove(i);
							i--;
							boolean found = false;
							for (int x = 0; x < fieldNames.length; x++) {
								if (fieldNames[x].equalsIgnoreCase(tok)) {
									found = true;
									whereFields.add(table + "." + fieldNames[x]);
									break outer;
								}
							}
							if (!found)
								throw new DataResourceException("No tables contain the field '" + tok + "'.");
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the field names from memory, loading the table from its metadata file on first use;
	 * loadTable throws when that file is missing.
	 */
	private String[] getTableFieldNames(String table) throws DataResourceException {
		String[] fields = (String[]) tableFields.get(table);
		if (fields == null) {
			loadTable(table);
			fields = (String[]) tableFields.get(table);
		}
		return fields;
	}

	/**
	 * Rebuilds a table from "<table>.metadata" by replaying its create statement, then scans the
	 * directory to restore the highest row and index page numbers; page contents stay on disk
	 * until getPages loads them.
	 */
	private void loadTable(String tableName) throws DataResourceException {

		String dd = getDatabaseDirectory();
		String fn = dd + File.separator + tableName + ".metadata";
		boolean exists = FileUtility.exists(fn);

		if (exists) {
			try {
				byte[] statement = FileUtility.read(fn);
				create(new String(statement), false);
				// create() keeps the table under its lowercased name, as the page files are named.
				tableName = tableName.toLowerCase();
				File[] fs = FileUtility.getFiles(dd);
				if (fs != null) {
					int count = -1;
					int indexCount = -1;
					String tempfn = dd + File.separator + tableName;
					File tf = new File(tempfn);
					String fn2 = tf.getName().toLowerCase();
					String prefix = tableName + "-";
					// A name counts only when it starts with "<table>-" and the part before the
					// suffix is a number: "t-a-0.data" shares table t's prefix but fails parseInt,
					// so it is skipped rather than taken for a page of t.
					for (int i = 0; i < fs.length; i++) {
						String name = fs[i].getName().toLowerCase();
						if (name.startsWith(prefix) && name.endsWith(".data")) {
							try {
								// 5 and 10 are the lengths of ".data" and ".indexdata", so
								// "t-12.data" yields 12; an ".indexdata" name never ends with
								// ".data", so the two branches do not overlap.
								int page = Integer.parseInt(name.substring(prefix.length(), name.length() - 5));
								if (page > count)
									count = page;
							} catch (NumberFormatException nfe) {
								// Not a page file of this table.
							}
						} else if (name.startsWith(prefix) && name.endsWith(".indexdata")) {
							try {
								int page = Integer.parseInt(name.substring(prefix.length(), name.length() - 10));
								if (page > indexCount)
									indexCount = page;
							} catch (NumberFormatException nfe) {
								// Not an index page file of this table.
							}
						}
					}

					// The page maximum is stored only when a page file of the table is listed.
					// Without it, getLastPage() returns null and the next insert starts at page 0.
					if (count >= 0) {
						IntValue mp = new IntValue(tableName, count);
						String newKey = tableName + "MaxPage";
						tablePages.put(newKey, mp);
					}
					// Index page numbers go under the same "<table>MaxPage" key in
					// tableIndexPages, so insertIndexValue continues numbering after the highest
					// file found.
					if (indexCount >= 0)
						tableIndexPages.put(tableName + "MaxPage", new IntValue(tableName, indexCount));
				}

			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		} else {
			throw new DataResourceException("There is no table '" + tableName + "'.");
		}
	}

	/**
	 * Lists only the tables in memory, added by create or loadTable.
	 */
	private String[] getTableNames() {
		return (String[]) tableFields.keySet().toArray(new String[0]);
	}

	/**
	 * tablePages holds two kinds of entry for each table: "<table>MaxPage" maps to the highest
	 * page number, and "<table><n>" maps to page n. The first page gets number 0 and each later
	 * page gets one more than the current maximum.
	 */
	private String addTablePage(String table, HashMap page) {
		String key = table + "MaxPage";
		synchronized (tablePages) {
			// A page that already has an "index" entry is not renumbered: the call returns null
			// and changes nothing. For a table at MaxPage 2, a new page is stored as "t3" with
			// index "3".
			if (page.containsKey("index"))
				return null;
			IntValue mp = (IntValue) tablePages.get(key);
			String newKey = null;
			if (mp == null) {
				mp = new IntValue(table, 0);
				newKey = table + "0";
				page.put("index", "0");
				tablePages.put(key, mp);
				tablePages.put(newKey, page);
			} else {
				mp.setValue(mp.getValue() + 1);
				page.put("index", String.valueOf(mp.getValue()));
				newKey = table + mp.getValue();
				tablePages.put(newKey, page);
			}
			return newKey;
		}
	}

	private String removeTablePage(String table, HashMap page) {
		String key = table + "MaxPage";
		String pageKey;
		synchronized (tablePages) {
			pageKey = table + page.get("index");
			HashMap mpage = (HashMap) tablePages.get(pageKey);
			tablePages.remove(pageKey);
			tablePages.remove(mpage);
			IntValue mp = (IntValue) tablePages.get(key);
			int iv = mp.getValue();
			if (iv <= 1) {
				tablePages.remove(key);
			} else
				mp.setValue(iv - 1);
		}
		return pageKey;
	}

	/**
	 * Removes the page from memory only; MaxPage and the page file remain, so getPages can read
	 * the page back.
	 */
	private String unloadTablePage(String table, HashMap page) {
		String key = table + "MaxPage";
		String pageKey;
		synchronized (tablePages) {
			pageKey = table + page.get("index");
			HashMap mpage = (HashMap) tablePages.get(pageKey);
			tablePages.remove(pageKey);
			tablePages.remove(mpage);
		}
		return pageKey;
	}

	/**
	 * Numbers pages like addTablePage, but also stores the page map itself as a key that points to
	 * its "<table><n>" name.
	 */
	private String addTableIndexPage(String table, HashMap page) {
		String key = table + "MaxPage";
		synchronized (tableIndexPages) {
			if (tableIndexPages.containsKey(page))
				return null;
			IntValue mp = (IntValue) tableIndexPages.get(key);
			String newKey = null;
			if (mp == null) {
				mp = new IntValue(table, 0);
				newKey = table + "0";
				page.put("index", "0");
				tableIndexPages.put(key, mp);
				tableIndexPages.put(page, newKey);
				tableIndexPages.put(newKey, page);
			} else {
				mp.setValue(mp.getValue() + 1);
				page.put("index", String.valueOf(mp.getValue()));
				newKey = table + mp.getValue();
				tableIndexPages.put(page, newKey);
				tableIndexPages.put(newKey, page);
			}
			return newKey;
		}
	}

	private String removeTableIndexPage(String table, HashMap page) {
		String key = table + "MaxPage";
		String pageKey;
		synchronized (tableIndexPages) {
			pageKey = table + page.get("index");
			HashMap mpage = (HashMap) tableIndexPages.get(pageKey);
			tableIndexPages.remove(pageKey);
			tableIndexPages.remove(mpage);
			IntValue mp = (IntValue) tableIndexPages.get(key);
			int iv = mp.getValue();
			if (iv <= 1) {
				tableIndexPages.remove(key);
			} else
				mp.setValue(iv - 1);
		}
		return pageKey;
	}

	private String unloadTableIndexPage(String table, HashMap page) {
		String key = table + "MaxPage";
		String pageKey;
		synchronized (tableIndexPages) {
			pageKey = table + page.get("index");
			HashMap mpage = (HashMap) tableIndexPages.get(pageKey);
			tableIndexPages.remove(pageKey);
			tableIndexPages.remove(mpage);
		}
		return pageKey;
	}

	protected void shutDownCallback() throws DataResourceException {
	}

	protected void initializeCallback() throws InitializeException {
	}

	protected void reinitializePropertiesCallback(EngineInitializer oldInitializer) throws DataResourceException {
	}

	/**
	 * Loads every table whose metadata file is in the database directory, then replays every
	 * ".indexmetadata" statement; the order matters because createIndex accepts only tables
	 * already in tableFields. Any failure during the scan is rethrown as DataResourceException.
	 */
	private void loadMetaData() throws DataResourceException {
		String dd = getDatabaseDirectory();

		try {
			File[] fs = FileUtility.getFiles(dd);
			if (fs != null) {
				for (int i = 0; i < fs.length; i++) {
					String n = fs[i].getName();

					// lastIndexOf > 0 needs at least one character before ".metadata"; an
					// ".indexmetadata" name has no dot right before "metadata", so it is not taken
					// for a table.
					if (n.lastIndexOf(".metadata") > 0) {
						loadTable(n.substring(0, n.lastIndexOf(".metadata")));
					}
				}
				for (int i = 0; i < fs.length; i++) {
					String n = fs[i].getName();

					if (n.lastIndexOf(".indexmetadata") > 0) {
						byte[] statement = FileUtility.read(fs[i]);
						createIndex(new String(statement), false);
					}
				}
			}

		} catch (Throwable t) {
			throw new DataResourceException(t.getMessage(), t);
		}

	}

	/**
	 * Test run against an existing es_folderTypeDynamicName table: it registers an index on
	 * folderTypeId, inserts 50000 rows with generated ids without per-row writes and flushes once,
	 * then drops and reloads the pages while timing each step, and finally selects row 100 by its
	 * id and folderTypeId.
	 */
	private void test() throws DataResourceException {
		loadMetaData();

		createIndex("CREATE INDEX folderTypeDynamicName1 on es_folderTypeDynamicName(folderTypeId)", true);

		TimerUtility.startTimer();
		int count = 50000;
		String id1 = null;
		String id2 = null;

		for (int i = 0; i < count; i++) {
			String guid = GUIDUtility.generateGUIDString();
			String ftid = GUIDUtility.generateGUIDString();
			String dnid = GUIDUtility.generateGUIDString();
			if (i == 100) {
				id1 = guid;
				id2 = ftid;
			}
			TimestampValue ts = new TimestampValue(new Timestamp(System.currentTimeMillis()));
			String ct = ts.toString();
			String lt = ts.toString();
			// With flush false the pages stay dirty, so the single flush after the loop writes
			// each page file once instead of once per row.
			insert("insert into es_folderTypeDynamicName (id,folderTypeId,dynamicNameId,createTime,lastUpdateTime) values ('" + guid + "','" + ftid
					+ "','" + dnid + "','" + ct + "','" + lt + "')", false);

		}

		flush("es_folderTypeDynamicName");

		long valt = TimerUtility.stopTimer();

		Engine.log("It took " + (valt / 1000) + " seconds to insert " + count + " objects.");

		unloadAllPages("es_folderTypeDynamicName");

		TimerUtility.startTimer();

		loadAllPages("es_folderTypeDynamicName");

		valt = TimerUtility.stopTimer();

		Engine.log("It took " + (valt / 1000) + " seconds to load all " + count + " objects from disk.");

		select("SELECT * from es_folderTypeDynamicName where id='" + id1 + "' and folderTypeId='" + id2 + "'");
	}

	/**
	 * Expects the engine name as the first argument, which is also passed to
	 * LicenseEngine.addAutoLicense before the engine is built; any failure is only logged.
	 */
	public static void main(String args[]) {

		try {
			LicenseEngine.addAutoLicense(args[0]);
			InternalDatabaseManagementEngine ie = new InternalDatabaseManagementEngine(args[0]);

			if (args != null && args.length > 0) {
				ie.test();
			}
		} catch (Throwable t) {
			Engine.log(t);
		}
	}

	/**
	 * Defaults used when no initializer is supplied: the network engine name, an initializer
	 * reload interval of 30000 and a "database" folder under the working directory, which
	 * getDatabaseDirectory then returns.
	 */
	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {
		InternalDatabaseManagementEngineInitializer nei = new InternalDatabaseManagementEngineInitializer(
				name);
		nei.setNetworkEngineName("Network Engine");
		nei.setInitializerReloadInterval(30000L);
		nei.setDatabaseDirectory(getWorkingDirectory() + File.separator + "database");
		return nei;
	}

	/**
	 * Builds a default initializer from an engine made with the no-argument constructor and
	 * returns it encoded as XML, or null if building it throws a BaseException.
	 */
	public static String getStaticInitializerString() {
		try {
			EngineInitializer ei = null;
			ei = new InternalDatabaseManagementEngine().getDefaultEngineInitializer();
			return XMLUtility.encode(ei);
		} catch (BaseException ie) {
			return null;
		}
	}

	public static String getVersion() {
		return "1.0.0";
	}

}
