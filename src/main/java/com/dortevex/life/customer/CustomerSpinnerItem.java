package com.dortevex.life.customer;

/**
 * One region of the address picker: its name and its region_id (the parent key of the next level).
 */
public class CustomerSpinnerItem {
	private String name;
	private String pcode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPcode() {
		return pcode;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}
}
