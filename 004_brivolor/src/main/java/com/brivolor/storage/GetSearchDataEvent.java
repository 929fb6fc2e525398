package com.brivolor.storage;

import com.brivolor.data.EmptyId;
import com.brivolor.data.FieldType;
import com.brivolor.data.ObjectType;
import com.brivolor.data.OperatorType;
import com.brivolor.data.SearchCriteria;
import com.brivolor.data.SearchGroup;
import com.brivolor.data.SearchParameter;
import com.brivolor.data.StringValue;
import com.brivolor.data.Value;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyActionEvent;
import com.brivolor.hierarchy.HierarchyEvent;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyKeywordValue;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.hierarchy.HierarchySearchGroup;

import java.util.ArrayList;

import org.hsqldb.lib.HashMap;

/**
  * Executes a specific search and returns the result.
  *
  */
public class GetSearchDataEvent extends Event
{
	// returns the Java object that was converted to a byte[]
	public byte[] getEmptySettings() throws DataResourceException{
		// Default settings hold one case-insensitive LIKE criterion on the folder name, with an
		// empty search value.
		GetSearchDataEventEntity ee = new GetSearchDataEventEntity();
		SearchGroup sg = new SearchGroup();
		SearchParameter[] parms = new SearchParameter[1];
		parms[0] = new SearchParameter();
		SearchCriteria sc = new SearchCriteria();
		sc.setObjectType(ObjectType.FOLDER);
		sc.setFieldType(FieldType.NAME);
		sc.setOperatorType(OperatorType.LIKE);
		sc.setIgnoreCase(true);
		StringValue val = new StringValue();
		val.setValue("");
		sc.setSearchValue(val);
		parms[0].setSearchCriteria(sc);
		sg.setSearchParameters(parms);
		ee.setSearchValue(sg);
		
		
		return getSettingsFromObject(ee);
	}
	// returns the Java object that was converted to a byte[]
	public byte[] updateSettingsBeforeSave(StorageEngine se, byte[] settings) throws DataResourceException{
		Object o = getObjectFromSettings(settings);
		// Settings are rejected if they don't deserialize to a GetSearchDataEventEntity or carry
		// no search group.
		if (!(o instanceof GetSearchDataEventEntity)) {
			throw new DataResourceException("The get data event save failed because the supplied settings was not a GetDataEventEntity object.");
		}
		GetSearchDataEventEntity ee = (GetSearchDataEventEntity) o;
		se.getEventMonitorEngine();
		
		SearchGroup sg = ee.getSearchValue();
		if (sg == null) {
			throw new DataResourceException("The get data event save failed because no search value was specified.");
		}
		return getSettingsFromObject(ee);
	}
	
	public boolean isSupported(StorageEngine se, Object source) {
		return true;
	}
	/**
	  * Performs the event and returns the result. The result is the text result.
	  *
	  * @param se the storage engine which is already open
	  * @param act the action event being processed
	  * @param action the name of the action event being processed
	  * @param event the name of the event being processed
	  * @param before true if handling a before call
	  * @param source the object being handled for this call
	  * @param oldSource old state of the object, if any
	  * @param previousResults a list of previous results already done for the specific action
	  * @param previousEvents a list of the event that have already been processed for this action before this event
	  * @return the text result
	  * @exception DataResourceException if a resource error occurs
	  * @exception FriendlyException if a friendly error occurs
	  * @exception VetoException if the action should be vetoed
	  */
	public Object execute(StorageEngine se, HierarchyActionEvent act, String action, String event, boolean before, Object source, Object oldSource, Object[] previousResults, ArrayList previousEvents) throws DataResourceException, FriendlyException, VetoException {
		Object o = getObjectFromSettings(getSettings());
		if (!(o instanceof GetSearchDataEventEntity)) {
			throw new DataResourceException("The get data event failed because the supplied settings was not a GetDataEventEntity object.");
		}
		GetSearchDataEventEntity ee = (GetSearchDataEventEntity) o;
		
		SearchGroup sg = ee.getSearchValue();
		SearchParameter[] sp = null;
		
		boolean hasFile = false;
		if (sg != null) {
			sp = sg.getSearchParameters();
		}
		// Full data is requested only when no criterion targets files. A single file criterion
		// turns it off for the whole group.
		if (sp != null && sp.length > 0) {
			for (int i = 0; i < sp.length; i++) {
				SearchCriteria criteria = sp[i].getSearchCriteria();
				if (criteria.getObjectType().equals(SearchCriteria.OBJECT_FILE)) {
					hasFile = true;
					sg.setFullData(false);
					break;
				}
			}
		}
		if (!hasFile && sg != null) {
			sg.setFullData(true);
		}

		String[] fields = ee.getFieldsToSelect();
		ArrayList moreSearches = new ArrayList();
		SearchGroup[] sgs = null;
		if (sg != null) {
			moreSearches.add(sg);
		}
		
		int totalCount = 0;
		StringBuffer sb = new StringBuffer();
		String delimiter = ee.getDelimiter();
		ArrayList values = new ArrayList();
		
		String[] eventNames = ee.getSearchValuesToExclude();
		
		// collect the values to exclude from the results of the named events
		EventMonitorEngine eme = null;
		// eme stays null when the engine has no event monitor. Every event-driven step below is
		// then skipped.
		if (eme == null) {
			eme = se.getEventMonitorEngine(); // get the event monitor engine if there is one
		}
		
		ArrayList realEvents = new ArrayList();
		if (eme != null && eventNames != null) {
			// Every named exclusion event must exist, otherwise the whole event fails.
			for (int z = 0; z < eventNames.length; z++) {
				HierarchyEvent he = eme.getEventByName(eventNames[z], null, false);
				if (he == null) {
					throw new DataResourceException("Event failed for '" + event + "': there is no event with the name of '" + eventNames[z] + "'.");
				}
				realEvents.add(he);
			}
		}
		// Keys are lower-cased, so every exclusion and inclusion test ignores case.
		HashMap exclude = new HashMap();
		String at = "noActionEvent";
		HierarchyActionEvent[] acts;
		if (realEvents.size() > 0) {
			acts = eme.getActionEventsForEventsAndAction((HierarchyEvent[])realEvents.toArray(new HierarchyEvent[0]), at, before, false);
		}
		else {
			acts = null;
		}
		if (eme != null && acts != null && acts.length > 0) {
			ArrayList previousResultsInner = new ArrayList();
			// The exclusion events run under the "noActionEvent" action. Each string they return
			// is split on the raw delimiter into values to exclude.
			eme.actionInternal(at, source, oldSource, false, action, event, null, previousResultsInner, previousEvents, acts);
			if (previousResultsInner.size() > 0) {
				for (int x = 0; x < previousResultsInner.size(); x++) {
					String s = (String)previousResultsInner.get(x);
					if (s != null) {
						String[] mr = StringValue.splitIntoSubstrings(s, delimiter);
						if (mr != null) {
							for (int z = 0; z < mr.length; z++) {
								exclude.put(mr[z].toLowerCase(), mr[z]);
							}
						}
					}
				}
			}
		}
		eventNames = ee.getValuesToExclude();
		String[] exvals = eventNames;
		if (exvals != null) {
			for (int z = 0; z < exvals.length; z++) {
				if (exvals[z] != null) {
					exclude.put(exvals[z].toLowerCase(), exvals[z]);
				}
			}
		}
		
		// when only mutually included values are kept, remember the values to include
		HashMap muthm = new HashMap();
		boolean mutuallyIncludedValues = ee.getKeepOnlyMutuallyIncludedValues();
		// An included value that is also excluded never enters muthm, so the exclusion wins.
		if (mutuallyIncludedValues) {
			eventNames = ee.getValuesToInclude();
			exvals = eventNames;
			if (exvals != null) {
				for (int z = 0; z < exvals.length; z++) {
					if (exvals[z] != null && !exclude.containsKey(exvals[z].toLowerCase())) {
						muthm.put(exvals[z].toLowerCase(), exvals[z]);
					}
				}
			}
		}
		
		eventNames = ee.getSearchValuesToInclude();
		boolean mutuallyIncluded = ee.getKeepOnlyMutuallyIncludedSearchValues();
		realEvents = new ArrayList();
		if (eme != null && eventNames != null) {
			for (int z = 0; z < eventNames.length; z++) {
				HierarchyEvent he = eme.getEventByName(eventNames[z], null, false);
				if (he == null) {
					throw new DataResourceException("Event failed for '" + event + "': there is no event with the name of '" + eventNames[z] + "'.");
				}
				realEvents.add(he);
			}
		}
		String keep = ee.getKeepResultsInKeywordValueWithName();
		// now the inner search
		at = "noActionEvent";
		acts = null;
		if (realEvents.size() > 0) {
			acts = eme.getActionEventsForEventsAndAction((HierarchyEvent[])realEvents.toArray(new HierarchyEvent[0]), at, before, false);
		}
		else {
			acts = null;
		}
		ArrayList innersearch = new ArrayList();
		if (eme != null && acts != null && acts.length > 0) {
			ArrayList previousResultsInner = new ArrayList();
			eme.actionInternal(at, source, oldSource, false, action, event, null, previousResultsInner, previousEvents, acts);
			if (previousResultsInner.size() > 0) {
				for (int x = 0; x < previousResultsInner.size(); x++) {
					String s = (String)previousResultsInner.get(x);
					if (s != null) {
						String[] mr = StringValue.splitIntoSubstrings(s, delimiter);
						if (mr != null) {
							for (int z = 0; z < mr.length; z++) {
								// Values from the inclusion events go one of two ways. With
								// keepOnlyMutuallyIncludedSearchValues they only extend the filter
								// muthm. Otherwise they become results, filtered by muthm only
								// when keepOnlyMutuallyIncludedValues is set.
								if (!exclude.containsKey(mr[z].toLowerCase())) {
									if (mutuallyIncluded) {
										muthm.put(mr[z].toLowerCase(), mr[z]);
									}
									else if (!mutuallyIncludedValues || muthm.containsKey(mr[z].toLowerCase())) {
										innersearch.add(mr[z]);
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Searching happens only when fields to select are configured. Without them, the result is
		// just the inner-search and include values.
		if (fields != null && fields.length > 0) {
			// Any result that is itself a search group is queued and searched in the next round.
			// Rounds repeat until a round finds no nested groups that were not already queued.
			ArrayList visitedGroups = new ArrayList();
			do {
				sgs = (SearchGroup[])moreSearches.toArray(new SearchGroup[0]);
				moreSearches.clear();
				if (sgs != null) {
					for (int y = 0; y < sgs.length; y++) {
						sg = sgs[y];
						// The group's field types and search values are expanded against the event
						// source before each search, which changes the group itself.
						updateExpandedTags(se, action, before, source, delimiter, sg);
						HierarchyObject[] result = se.search(sg);
						if (result != null && result.length > 0) {
							for (int x = 0; x < result.length; x++) {
								if (result[x] instanceof HierarchySearchGroup && !visitedGroups.contains(result[x].getId())) {
									visitedGroups.add(result[x].getId());
									HierarchySearchGroup sg2 = (HierarchySearchGroup)result[x];
									moreSearches.add(sg2.getSearchGroup());
								}
							}
						}
						if (result != null && result.length > 0) {
							for (int i = 0; i < result.length; i++) {
								for (int z = 0; z < fields.length; z++) {
									String f = fields[z];
									f = StringValue.expandString(f, true, se.getDateFormat(), se.getTimestampFormat()); // necessary for a name, length, or space
									f = se.expandString(action, before, result[i], f, true, delimiter); // any macros, special, or keyword
									
									// A field whose expansion differs from its text, and is not
									// "null", is treated as a tag and its expansion is split into
									// values. Otherwise the field text is used as a keyword name
									// on the result. For example, an unexpanded "Invoice" collects
									// the values of keyword "Invoice".
									if (f != null && !f.equals(fields[z]) && !f.equals("null")) { // an ES tag, and not null
										String[] mr = StringValue.splitIntoSubstrings(f, delimiter);
										if (mr != null) {
											for (int k = 0; k < mr.length; k++) {
												if (!exclude.containsKey(mr[k].toLowerCase())) {
													if (mutuallyIncluded) {
														if (muthm.containsKey(mr[k].toLowerCase())) {
															totalCount++;
															values.add(mr[k]);
														}
													}
													else {
														totalCount++;
														values.add(mr[k]);
													}
													
												}
											}
										}
									}
									else {
										HierarchyKeywordValue[] cur = null;
										if (result[i] instanceof HierarchyFolder) {
											cur = ((HierarchyFolder)result[i]).getKeywordValues();
										}
										else if (result[i] instanceof HierarchyFile) {
											cur = ((HierarchyFile)result[i]).getKeywordValues();
										}
										
										if (cur != null && cur.length > 0) {
											for (int x = 0; x < cur.length; x++) {
												String cn = cur[x].getName();
												if (cn != null && cn.equalsIgnoreCase(f)) {
													Value cval = cur[x].getValue();
													String cv = null;
													if (cval != null) {
														if (cval instanceof StringValue) {
															cv = ((StringValue)cval).getValue();
														}
														else {
															cv = cval.toString();
														}
													}
													// Empty keyword values are skipped. Non-string
													// values contribute their toString form.
													if (cv != null && cv.length() > 0) {
														if (!exclude.containsKey(cv.toLowerCase())) {
															if (mutuallyIncluded) {
																if (muthm.containsKey(cv.toLowerCase())) {
																	totalCount++;
																	values.add(cv);
																}
															}
															else {
																totalCount++;
																values.add(cv);
															}
															
														}
													}
												}
											}
										}
									}
								}
							}
						}
					} // end going through all the search groups
				} // end if there are search groups	
			} while (moreSearches.size() > 0);
		}
		
		// Output order is search values first, then inner-search values, then include values.
		// Duplicates are kept.
		for (int z = 0; z < innersearch.size(); z++) {
			values.add(innersearch.get(z));
		}
	
		// add the values to include
		if (!mutuallyIncludedValues) {
			eventNames = ee.getValuesToInclude();
			exvals = eventNames;
			if (exvals != null) {
				for (int z = 0; z < exvals.length; z++) {
					if (exvals[z] != null) {
						// these are not from the keywords, so we need to go after pure tags
					exvals[z] = StringValue.expandString(exvals[z], true, se.getDateFormat(), se.getTimestampFormat()); // necessary for a name, length, or space
					exvals[z] = se.expandString(action, before, source, exvals[z], true, delimiter); // any macros, special, or keyword
						if (!exclude.containsKey(exvals[z].toLowerCase())) {
							if (mutuallyIncluded) {
								if (muthm.containsKey(exvals[z].toLowerCase())) {
									values.add(exvals[z]);
								}
							}
							else {
								values.add(exvals[z]);
							}
						}
					}
				}
			}
		}
		
		// now we have all our values to return
		String pdel = StringValue.expandString(delimiter, true, se.getDateFormat(), se.getTimestampFormat());
		pdel = se.expandString(action, before, source, pdel, true, delimiter);
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(pdel);
			}
			String f = (String)values.get(i);
			sb.append(f); // get the result
		}
		
		String stringResult = sb.toString();
		// The joined result is also stored as a new keyword on the source. This happens only when
		// the source is a folder or a file; other sources are ignored.
		if (keep != null && keep.length() > 0) {
			keep = StringValue.expandString(keep, true, se.getDateFormat(), se.getTimestampFormat());
			keep = se.expandString(action, before, source, keep, true, delimiter);
			if (source instanceof HierarchyFolder) {
				HierarchyFolder hf = (HierarchyFolder)source;
				HierarchyKeywordValue nv = new HierarchyKeywordValue(new EmptyId());
				nv.setName(keep);
				nv.setValue(new StringValue(stringResult));
				hf.addKeywordValue(nv);
			}
			else if (source instanceof HierarchyFile) {
				HierarchyFile hf = (HierarchyFile)source;
				HierarchyKeywordValue nv = new HierarchyKeywordValue(new EmptyId());
				nv.setName(keep);
				nv.setValue(new StringValue(stringResult));
				hf.addKeywordValue(nv);
			}
		}
		
		return stringResult;
	}
	// go through and expand any alternate values
	// that are keywords
	public static void updateExpandedTags(StorageEngine se, String action, boolean before, Object source, String delimiter, SearchGroup sg) throws DataResourceException {
		SearchParameter[] sps = sg.getSearchParameters();
		if (sps != null) {
			for (int q = 0; q < sps.length; q++) {
				SearchCriteria c = sps[q].getSearchCriteria();
				if (c != null) {
					FieldType ft = c.getFieldType();
					if (ft != null) {
						// set the field type
						String f = ft.toString();
						String orgf = f;
						f = StringValue.expandString(f, true, se.getDateFormat(), se.getTimestampFormat()); // necessary for a name, length, or space
						f = se.expandString(action, before, source, f, true, delimiter); // any macros, special, or keyword
						// The field type is replaced only if expansion changed its text.
						if (!f.equals(orgf)) {
							ft = FieldType.getFieldType(f);
						}
						c.setFieldType(ft);
					}
					
					Value sv = c.getSearchValue();
					if (sv != null && sv instanceof StringValue) {
						StringValue svv = (StringValue)sv;
						String realv = svv.getValue();
						// Empty search values are left as they are.
						if (realv != null && realv.length() > 0) {
							// set the search value
							String f = realv;
							f = StringValue.expandString(f, true, se.getDateFormat(), se.getTimestampFormat()); // necessary for a name, length, or space
							f = se.expandString(action, before, source, f, true, delimiter); // any macros, special, or keyword
							if (!f.equals(realv)) {
								String[] mults = StringValue.splitIntoSubstrings(f, delimiter);
								// A search value that expands to several delimited values keeps
								// only the first. With delimiter ";", "a;b" becomes "a".
								if (mults != null && mults.length > 1) {
									f = mults[0]; // it can only has a single value
								}
								svv.setValue(f);
							}	
						}
					}
				}
			}
		}
	}
}
