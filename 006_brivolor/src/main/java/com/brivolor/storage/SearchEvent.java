/*
 * Runs a configured search on the storage engine and fires the after-action events of an emulated
 * action type for every object found. getEmptySettings builds a template with one case-insensitive
 * LIKE criterion on file names. updateSettingsBeforeSave checks that event names, a search group
 * and search parameters exist, and that a fixed action type is known and has events; execute
 * repeats the basic checks at run time. Results that are themselves saved search groups are
 * searched in later passes until no new group appears. The total count, plus an optional list of
 * names, comes back as text.
 */
package com.brivolor.storage;

import com.brivolor.data.FieldType;
import com.brivolor.data.ObjectType;
import com.brivolor.data.OperatorType;
import com.brivolor.data.SearchCriteria;
import com.brivolor.data.SearchGroup;
import com.brivolor.data.SearchParameter;
import com.brivolor.data.StringValue;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyActionType;
import com.brivolor.hierarchy.HierarchyEvent;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.hierarchy.HierarchySearchGroup;
import com.brivolor.io.xml.XMLUtility;

import java.util.ArrayList;

public class SearchEvent extends Event
{
	public String getEmptySettings() throws DataResourceException
	{
		SearchEventEntity ee = new SearchEventEntity();
		// "searchEvent" is also the action type that save and execute fall back to when none is
		// set.
		ee.setActionTypeToEmulate("searchEvent");

		SearchGroup sg = new SearchGroup();
		SearchParameter[] sp = new SearchParameter[1];
		sp[0] = new SearchParameter();
		
		SearchCriteria sc = new SearchCriteria();
		sc.setObjectType(ObjectType.FILE);
		sc.setFieldType(FieldType.NAME);
		sc.setOperatorType(OperatorType.LIKE);
		sc.setIgnoreCase(true);
		StringValue val = new StringValue();
		val.setValue("");
		sc.setSearchValue(val);
		
		sp[0].setSearchCriteria(sc);
		sg.setSearchParameters(sp);
		ee.setSearchValue(sg);

		return(XMLUtility.encode(ee));
	}

	public String updateSettingsBeforeSave(StorageEngine se, String settings) throws DataResourceException
	{
		Object o = XMLUtility.decode(settings);
		if((o instanceof SearchEventEntity) == false)
			throw(new DataResourceException("The search event save failed because the supplied settings was not a SearchEventEntity object.")); //$NON-NLS-1$
		SearchEventEntity ee = (SearchEventEntity)o;

		EventMonitorEngine eme = se.getEventMonitorEngine();
		String[] eventNames = ee.getEventNames();
		if(eventNames == null || eventNames.length <= 0)
			throw(new DataResourceException("The search event save failed because no event names were specified.")); //$NON-NLS-1$
		
		SearchGroup sg = ee.getSearchValue();
		if (sg==null)
			throw(new DataResourceException("The search event save failed because no search value was specified.")); //$NON-NLS-1$

		SearchParameter[] sp = sg.getSearchParameters();
		if(sp==null || sp.length<=0)
			throw(new DataResourceException("The search event save failed because no search parameters were specified.")); //$NON-NLS-1$
		
		String at = ee.getActionTypeToEmulate();
		if(at != null)
		{
			at = StringValue.expandString(at, true, se.getDateFormat(), se.getTimestampFormat());
			// No action, event or source exists at save time, so null values are passed to
			// replaceTags.
			at = this.replaceTags(se, null, null, false, null, null, at);
			
			// The name is compared with the stored text to see whether it is fixed. If expansion
			// and tags left it unchanged, it is checked against the known action types now; if it
			// changed, it depends on run-time data and both checks are skipped.
			if(at.equals(ee.getActionTypeToEmulate())) {
				//check that the action is valid, very basic
				HierarchyActionType hat = eme.getActionTypeByName(at);
				if (hat==null)
					throw(new DataResourceException("The search event save failed because there is no action type '"+at+"' in the system.")); //$NON-NLS-1$
			}
		}
		else
		{
			// The default is written back into the entity, so the XML returned below carries an
			// action type even when none was given.
			at = "searchEvent";
			ee.setActionTypeToEmulate(at);
		}
		
		HierarchyEvent[] he = eme.getEventsForAction(at, true);
		HierarchyEvent[] he2 = eme.getEventsForAction(at, false);
		// When the action type can be resolved at save time, the save fails unless it has at
		// least one event, either before or after.
		if (at.equals(ee.getActionTypeToEmulate()) && (he==null || he.length <= 0) && (he2==null || he2.length <= 0))
			throw(new DataResourceException("The search event save failed because there are no events set for action type of '"+at+"' in the system.")); //$NON-NLS-1$

		// The settings are re-encoded rather than returned as given, so a defaulted action type is
		// kept.
		return(XMLUtility.encode(ee));
	}

	public boolean isSupported(StorageEngine se, Object source)
	{
		return(true);
	}

	public Object execute(StorageEngine se, String action, String event, boolean before, Object source, Object oldSource, Object[] previousResults) throws DataResourceException, FriendlyException, VetoException
	{
		String settings = this.getSettings();
		if(settings == null)
			throw(new DataResourceException("The encrypt event has no settings.")); //$NON-NLS-1$

		Object o = XMLUtility.decode(settings);
		if((o instanceof SearchEventEntity) == false)
			throw(new DataResourceException("The search event failed because the supplied settings was not a SearchEventEntity object.")); //$NON-NLS-1$
		SearchEventEntity ee = (SearchEventEntity)o;

		String[] eventNames = ee.getEventNames();
		if(eventNames == null || eventNames.length <= 0)
			throw(new DataResourceException("The search event failed because no event names were specified.")); //$NON-NLS-1$
		
		SearchGroup sg = ee.getSearchValue();
		if (sg==null)
			throw(new DataResourceException("The search event failed because no search value was specified.")); //$NON-NLS-1$

		SearchParameter[] sp = sg.getSearchParameters();
		if(sp==null || sp.length<=0)
			throw(new DataResourceException("The search event failed because no search parameters were specified.")); //$NON-NLS-1$
		
		String at = ee.getActionTypeToEmulate();
		// An empty action type falls back to the same default that save writes in.
		if(at == null || at.length()<=0)
			at = "searchEvent";
		at = StringValue.expandString(at, true, se.getDateFormat(), se.getTimestampFormat());

		boolean hasFile = false;
		sp = sg.getSearchParameters();
		if (sp!=null && sp.length>0) {
			//make it quicker if we don't access files
			int i=0;
			// The scan stops at the first criterion on a file. One file criterion turns full data
			// off for the whole group, and a group with none gets full data on; e.g. criteria on
			// [folder, file] give fullData false.
			for (i=0;i<sp.length;i++) {
				SearchCriteria sc = sp[i].getSearchCriteria();
				if(sc.getObjectType().equals(SearchCriteria.OBJECT_FILE)) {
					hasFile = true;
					sg.setFullData(false);
					break;
				}
			}
		}
		
		if (!hasFile)
			sg.setFullData(true);

		at = this.replaceTags(se, action, event, before, source, previousResults, at);
		// Queue of groups for the next pass. The first pass holds only the configured group.
		ArrayList moreSearches = new ArrayList();
		SearchGroup[] sgs = null;
		
		moreSearches.add(sg);
		HierarchyObject[] result = null;
		EventMonitorEngine eme = null;
		int totalCount = 0;
		StringBuffer sb = new StringBuffer();
		StringBuffer finalOut = new StringBuffer();
		// Each result that is a HierarchySearchGroup queues another search for the next pass. The
		// loop stops when a pass queues none that was not already queued.
		ArrayList visitedGroups = new ArrayList();
		// Each pass copies the queue into sgs and clears it, so groups found during this pass are
		// searched in the next one.
		do {
		    sgs = (SearchGroup[])moreSearches.toArray(new SearchGroup[0]);
		    moreSearches.clear();
			if (sgs!=null) {
			    for (int y=0;y<sgs.length;y++) {
			        sg = sgs[y];
					result = se.search(sg);
					if (result!=null && result.length>0) {
						for (int x=0;x<result.length;x++) {
							// visitedGroups holds the ids of group objects already queued. A saved
							// search that finds itself, or two that find each other, is queued
							// once only, which lets the loop end.
							if (result[x] instanceof HierarchySearchGroup && !visitedGroups.contains(result[x].getId())) {
								visitedGroups.add(result[x].getId());
								HierarchySearchGroup sg2 = (HierarchySearchGroup)result[x];
								moreSearches.add(sg2.getSearchGroup());
							}
						}
					}
					
					if (result!=null && result.length>0) {
						if (eme==null)
							eme = se.getEventMonitorEngine();
						
						// Group objects count as results too: a found group adds one here and its
						// own results in the next pass.
						totalCount+=result.length;
						
						if (ee.getDetailedResults()) {
							// With detailed results, each group's names follow a colon; e.g.
							// results named a and b add ": 'a','b'".
							sb.append(": ");
							for (int i=0;i<result.length;i++) {
								// The found object is passed as both the new and the old object of
								// the emulated action.
								eme.afterAction(at, result[i], result[i], action, event);
								if (i>0)
									sb.append(",'");
								else
									sb.append("'");
								sb.append(result[i].getName());
								sb.append("'");
							}
						}
						else {
							// Without details, each group with results adds only a full stop; e.g.
							// two groups with 5 results in all give "5 objects were found..".
							sb.append(".");
							for (int i=0;i<result.length;i++) {
								eme.afterAction(at, result[i], result[i], action, event);
							}
						}
						
						// Every search group that yields results is counted and added to the summary.
					}
				}
			}
		} while (moreSearches.size()>0);
		

		// The count comes before the per-group text, e.g. "3 objects were found: 'x','y','z'".
		if (totalCount>0) {
			finalOut.append(totalCount);
			finalOut.append(" objects were found");
			finalOut.append(sb.toString());
			return finalOut.toString();
		}
		return("No results were found.");
	}
}
