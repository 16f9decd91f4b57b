/*
 * Holds the current plan's usage; getRest returns traffic for type "Data" and remained for any
 * other type.
 */
package com.zalritra;

public class PlanInUse {

	public String type;
	public String traffic;
	public String remained;
	public long seconds;
	public long bytes;
	
	/**
	 * Long arguments are unboxed into the long fields; createPlanInUse passes primitives.
	 */
	public PlanInUse(String type , String traffic , String remained , Long seconds , Long bytes){
		this.type = type;
		this.traffic = traffic;
		this.remained = remained;
		this.seconds = seconds;
		this.bytes = bytes;
	}
	
	public String getRest(){
		if(this.type.equals("Data"))
			return traffic;
		return remained;
			
	}

}
