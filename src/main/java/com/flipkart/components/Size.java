/*
 * Mutable width and height pair; the no-argument constructor leaves both at zero.
 * LandingPageAlbum's selection compares only the height.
 */
package com.flipkart.components;

public class Size {
	private int iWidth;
	private int iHeight;
	
	public Size(){
	    
	}
	public Size(int aWidth,int aHeight){
	    iWidth = aWidth;
	    iHeight = aHeight;
	}
    public int getHeight() {
        return iHeight;
    }
	public int getWidth() {
		return iWidth;
	}
	public void setHeight(int aHeight) {
        this.iHeight = aHeight;
    }
	public void setWidth(int aWidth) {
		this.iWidth = aWidth;
	}
}
