/*
 * Turns a JSON list of top-up amounts into AmountItem objects, keeping only those that fall in
 * optional range objects and under a balance cap. selectAmounts looks at the first element: object
 * entries go to collectDetailedAmounts and plain numbers go to collectAmounts. Both walk each
 * range in turn, cap its max by magnifyBalance unless that is -1, and step through the amounts by
 * array index. Both append to the shared items field, which is never cleared, so one instance
 * gathers results across calls and each call returns that same list.
 */
package com.meltario.freeway.android.amount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmountSelector {

	/**
	 * Result list shared by both collectors; it is returned as is rather than copied.
	 */
	List<AmountItem> items = new ArrayList<>();
	
	public List<AmountItem> selectAmounts(JSONArray amounts, JSONArray amountRanges, int couponApplied, int magnifyBalance, int type) {
		// Only the first element is tested, so a mixed array is handled wholly as objects or
		// wholly as numbers. A null or empty array goes to collectAmounts, which then adds
		// nothing.
		boolean isJSONArrayExist = (amounts != null && amounts.length() > 0 && amounts.optJSONObject(0) != null);
		if(isJSONArrayExist) {
			return collectDetailedAmounts(amounts, amountRanges, couponApplied, magnifyBalance, type);
		} else {
			return collectAmounts(amounts, amountRanges, couponApplied, magnifyBalance);
		}
	}
	
	/**
	 * Collects amounts given as JSON objects, e.g.
	 * {"code": "98", "name": "AirTime", "amount": 1, "data": 30240}
	 * filtered by range objects such as { "min": 400, "max": 2900, "step": 500 }
	 * @param amounts the amount objects
	 * @param amountRanges the ranges with min, max and step
	 * @param couponApplied not used
	 * @param magnifyBalance upper limit for the amounts
	 * @param type 1 to also copy code, name and data
	 * @return the collected items
	 */
	public List<AmountItem> collectDetailedAmounts (JSONArray amounts, JSONArray amountRanges, int couponApplied, int magnifyBalance, int type) {
		JSONObject json;
		if(amounts != null && amounts.length() > 0) {
			if(amountRanges != null && amountRanges.length() > 0){
				for(int k = 0; k < amountRanges.length(); k++) {
					json = amountRanges.optJSONObject(k);
					int minValue = json.optInt("min");
					int maxValue  = json.optInt("max");
					//Magnify balance
					if(maxValue > magnifyBalance) {
						// A cap of -1 means no limit. A range max of 2900 with magnifyBalance 1000
						// becomes 1000, and with -1 it stays 2900.
						maxValue = (magnifyBalance == -1) ? json.optInt("max") : magnifyBalance;
					} else {
						maxValue = json.optInt("max"); 
					}
					
					// The step is a stride over array indexes, not over amount values, and a
					// missing or zero step becomes 1. A step of 2 visits indexes 0, 2, 4.
					int stepLength = Math.max(json.optInt("step"), 1);
					
					JSONObject amountJson;
					for(int j = 0; j < amounts.length(); j=j+stepLength){
						amountJson = amounts.optJSONObject(j);
						if(amountJson != null){
							double amount = amountJson.optDouble("amount");
							// Both bounds are inclusive. An entry without an amount reads as NaN
							// and fails both tests, and an amount inside several ranges is added
							// once for each range.
							if(amount >= minValue && amount <= maxValue) {
								AmountItem	amountItem = new AmountItem();
								if(type == 1){
									amountItem.setCode(amountJson.optString("code"));
									amountItem.setName(amountJson.optString("name"));
									amountItem.setData(amountJson.optLong("data"));
								}
								amountItem.setValue(amount);
								items.add(amountItem);
							}
						}

					}
				}
			}else {
				
				// Without ranges, every object whose amount is not above magnifyBalance is kept. A
				// missing amount reads as NaN, and the negated test lets it through.
				for(int j=0; j<amounts.length(); j++){
					JSONObject amountJson = amounts.optJSONObject(j);
					if(amountJson != null && !(amountJson.optDouble("amount") > magnifyBalance)){
						AmountItem	amountItem = new AmountItem();
						
						if(type == 1){
							amountItem.setCode(amountJson.optString("code"));
							amountItem.setName(amountJson.optString("name"));
							amountItem.setData(amountJson.optLong("data"));
						}
						amountItem.setValue(amountJson.optDouble("amount"));
						items.add(amountItem);
					}
				}
			}
		}
		
		return items;
	} 

	public List<AmountItem> collectAmounts(JSONArray amounts, JSONArray amountRanges, int couponApplied, int magnifyBalance) {
		JSONObject json;
		
		if(amounts != null && amounts.length() > 0) {
			
			if(amountRanges != null && amounts != null && amounts.length() > 0 && amountRanges.length() > 0){
				for(int k = 0; k < amountRanges.length(); k++) {
					json = amountRanges.optJSONObject(k);
					int minValue = json.optInt("min");
					int maxValue  = json.optInt("max");
					//Magnify balance
					if(maxValue > magnifyBalance) {
						maxValue = (magnifyBalance == -1) ? json.optInt("max") : magnifyBalance;
					} else {
						maxValue = json.optInt("max"); 
					}
						
					
					int stepLength = Math.max(json.optInt("step"), 1);
					
					// Last amount read as an int; the two breaks below rely on amounts being in
					// ascending order.
					int topValue = amounts.optInt(amounts.length()-1);
					
					for(int j=0; j < amounts.length(); j=j+stepLength) {
						double amount = amounts.optDouble(j);
						
						// A range that starts above the last amount, or an amount past the range
						// max, ends the scan for this range, and the next range still runs. For
						// example, with amounts 100, 500, 1000, 3000, min 400, max 2900 and step
						// 1, 100 is skipped, 500 and 1000 are added, and 3000 stops the scan.
						if(minValue > topValue) {
							break;
						}
						
						if(amount > maxValue) {
							break;
						}
						
						if((amount < minValue) || (amount > maxValue)) {
							continue;
						}
						
						AmountItem	amountItem = new AmountItem();
						amountItem.setValue(Double.valueOf(amount));
						items.add(amountItem);
					}
				}
			}else {
				for(int j=0; j<amounts.length(); j++) {
					double amount = amounts.optDouble(j);
					// Amounts are taken in order up to the first one above the cap, and then the
					// scan stops.
					if(!(amount > magnifyBalance)) {
						AmountItem	amountItem = new AmountItem();
						amountItem.setValue(Double.valueOf(amount));
						items.add(amountItem);
					}else {
						break;
					}
				}
				
			}
		}
		
		return items;
	} 
	
	/**
	 * Holds one selected amount; code, name and data are filled only when type is 1.
	 */
	public static class AmountItem {
		private String code;
		private String name;
		private Double amount;
		private long data;
		private Double value;
		
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}

		public long getData() {
			return data;
		}
		public void setData(long data) {
			this.data = data;
		}

		public Double getValue() {
			return value;
		}
		public void setValue(Double value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return  "Code : " + code + 
					" Name : " + name +
					" Amount : " + amount + 
					" Data : " + data + 
					" value : " + value;
		}
	}
}
