/*
 * Holds one postal address, built either with empty-string defaults or from a JSON object. The
 * JSON constructor first sets the same defaults, then reads each key in its own try block. A
 * missing or badly typed key only prints the exception and keeps that field's default, while the
 * other fields still load. account_id is never read from JSON and stays null unless setAccount_id
 * is called.
 */
package com.flipkart.components;

import org.json.JSONObject;

public class Address {
	private String account_id;
	private String address_id;
	private String address_line_1;
	private String address_line_2;
	private String city;
	/**
	 * Stored as an int but read from JSON as a string and then parsed, so "1" becomes 1.
	 */
	private int is_confirmed;
	private boolean is_default;
	private String name;
	private String phone;
	private String pincode;
	private String state;
	/**
	 * Holds whatever value the JSON gives for status, of any type; the default is a bare new
	 * Object with no content.
	 */
	private Object status;
	public Address(){
		name = "";
		address_id = "";
		address_line_1 ="";
		address_line_2 = "";
		city = "";
		state = "";
		pincode = "";
		phone = "";
		status = new Object();
		is_confirmed = 0;
		is_default = false;
	}
	public Address(JSONObject addrJsonObj){
		// Defaults come first so that a field whose key is absent keeps an empty string, 0, false
		// or a bare Object rather than null.
		name = "";
		address_id = "";
		address_line_1 ="";
		address_line_2 = "";
		city = "";
		state = "";
		pincode = "";
		phone = "";
		status = new Object();
		is_confirmed = 0;
		is_default = false;
		
		try{
			name = addrJsonObj.getString("name");
		}catch(Exception ex){
			System.out.println(ex);
		}
		
		try{
			address_id = addrJsonObj.getString("address_id");
		}catch(Exception ex){
			System.out.println(ex);
		}
		
		try{
			address_line_1 = addrJsonObj.getString("address_line_1");
		}catch(Exception ex){
			System.out.println(ex);
		}
		
		try{
			address_line_2 = addrJsonObj.getString("address_line_2");
		}catch(Exception ex){
			System.out.println(ex);
		}
		
		try{
			city = addrJsonObj.getString("city");
		}catch(Exception ex){
			System.out.println(ex);
		}
		
		try{
			state = addrJsonObj.getString("state");
		}catch(Exception ex){
			System.out.println(ex);
		}
		
		try{
			pincode = addrJsonObj.getString("pincode");
		}catch(Exception ex){
			System.out.println(ex);
		}
		
		try{
			phone = addrJsonObj.getString("phone");
		}catch(Exception ex){
			System.out.println(ex);
		}
		
		try{
			// org.json's getBoolean accepts a JSON boolean or the text "true"/"false"; any other
			// value leaves is_default false.
			is_default = addrJsonObj.getBoolean("is_default");
		}catch(Exception ex){
			System.out.println(ex);
		}
		
		try{
			// Non-numeric text makes parseInt throw, and is_confirmed then stays 0.
			is_confirmed = Integer.parseInt(addrJsonObj.getString("is_confirmed"));
		}catch(Exception ex){
			System.out.println(ex);
		}
		
		try{
			// Any JSON type is accepted here, including nested objects or arrays; the cast to
			// Object has no effect.
			status = (Object) addrJsonObj.get("status");
		}catch(Exception ex){
			System.out.println(ex);
		}
	}
	
	public String getAccount_id() {
		return account_id;
	}
	public String getAddress_id() {
		return address_id;
	}
	public String getAddress_line_1() {
		return address_line_1;
	}
	public String getAddress_line_2() {
		return address_line_2;
	}
	public String getCity() {
		return city;
	}
	public int getIs_confirmed() {
		return is_confirmed;
	}
	public String getName() {
		return name;
	}
	public String getPhone() {
		return phone;
	}
	public String getPincode() {
		return pincode;
	}
	public String getState() {
		return state;
	}
	public Object getStatus() {
		return status;
	}
	public boolean isIs_default() {
		return is_default;
	}
	public void setAccount_id(String account_id) {
		this.account_id = account_id;
	}
	public void setAddress_id(String address_id) {
		this.address_id = address_id;
	}
	public void setAddress_line_1(String address_line_1) {
		this.address_line_1 = address_line_1;
	}
	public void setAddress_line_2(String address_line_2) {
		this.address_line_2 = address_line_2;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public void setIs_confirmed(int is_confirmed) {
		this.is_confirmed = is_confirmed;
	}
	public void setIs_default(boolean is_default) {
		this.is_default = is_default;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setPincode(String pincode) {
		this.pincode = pincode;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setStatus(Object status) {
		this.status = status;
	}
	
}
