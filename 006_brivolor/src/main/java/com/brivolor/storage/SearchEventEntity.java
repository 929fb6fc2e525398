/*
 * Holds the settings of a search event as a serializable bean that is encoded to and decoded from
 * XML. It carries the search group to run, the required event names, the action type whose
 * after-action events fire for each result, and whether the names of results are listed.
 */
package com.brivolor.storage;

import com.brivolor.data.SearchGroup;

import java.io.Serializable;

public class SearchEventEntity implements Serializable {
	private SearchGroup searchValue = null;
	private String[] eventNames = null;
	private String actionTypeToEmulate = null;
	/**
	 * When false, the summary gives only the count and one full stop per group with results.
	 */
	private boolean detailedResults = false;

	public SearchGroup getSearchValue() {
		return(this.searchValue);
	}
	public void setSearchValue(SearchGroup value) {
		this.searchValue = value;
	}
	public String[] getEventNames() {
		return(this.eventNames);
	}
	public void setEventNames(String[] values) {
		this.eventNames = values;
	}
	public String getActionTypeToEmulate() {
		return(this.actionTypeToEmulate);
	}
	public void setActionTypeToEmulate(String value) {
		this.actionTypeToEmulate = value;
	}
	public boolean getDetailedResults() {
		return(this.detailedResults);
	}
	public void setDetailedResults(boolean value) {
		this.detailedResults = value;
	}
}
