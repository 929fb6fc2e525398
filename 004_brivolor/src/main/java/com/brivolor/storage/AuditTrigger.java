/*
 * When the database fires this trigger, it prints the trigger name, the table name and the first
 * column of the old row.
 */
package com.brivolor.storage;

import org.hsqldb.Trigger;

public class AuditTrigger implements Trigger {

	public void fire(int type, String trigName, String tabName, Object[] oldRow, Object[] newRow) {
	      System.out.println(trigName + " trigger fired on " + tabName);

	      System.out.print("col 0 value <");
	      System.out.print(oldRow[0]);
	      System.out.println(">");
	}
}
