/*
 * Returns a fixed cron expression for an engine id from a table rebuilt on each call; ids not in
 * the table, such as 7, 8 or 10, give null.
 */
package com.evberex.communicationsuite.scheduleds;

import java.util.HashMap;

/**
 * The type Engine period.
 */
public class EnginePeriod {
	//region public method
	public String getCronById(int id){
		HashMap<Integer,String> hashMap=new HashMap<>();
		hashMap.put(0,"0 * * ? * *");
		hashMap.put(1,"0 * * ? * *");
		hashMap.put(2,"0 * * ? * *");
		hashMap.put(3,"0 * * ? * *");
		hashMap.put(4,"0 * * ? * *");
		hashMap.put(5,"0 * * ? * *");
		hashMap.put(6,"0 * * ? * *");

		hashMap.put(9,"0 * * ? * *");
		// Every listed id fires at second 0 of each minute, except 11, which fires at second 0 of
		// minute 0 each hour.
		hashMap.put(11,"0 0 * ? * *");
		hashMap.put(12,"0 * * ? * *");
		hashMap.put(13,"0 * * ? * *");

		return hashMap.get(id);
	}
	//endregion 
}
