package com.flipkart.components;

//Marker Interface

public interface Searchable {
	
}
