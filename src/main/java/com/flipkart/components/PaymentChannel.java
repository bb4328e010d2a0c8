/*
 * Id and name of one payment channel. Both start empty and null setter arguments are ignored, so
 * the getters never return null.
 */
package com.flipkart.components;

public class PaymentChannel {
    private String iId = "";
    private String iName = "";
    public String getId() {
        return iId;
    }
    public String getName() {
        return iName;
    }
    public void setId(String aId) {
        if(aId!=null)
            this.iId= aId;
    }
    public void setName(String aName) {
        if(aName!=null)
            this.iName= aName;
    }
    
}
