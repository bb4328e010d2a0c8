/*
 * Payment mode with an internal name, a display name and its list of channels. Fields start empty
 * and the setters skip null.
 */
package com.flipkart.components;

import java.util.ArrayList;
import java.util.List;

public class PaymentMode {
    private String iName ="";
    private String iDisplayName = "";
    private List<PaymentChannel> iChannels;
    public PaymentMode(){
        iChannels = new ArrayList<PaymentChannel>();
    }
    /**
     * Null channels are dropped. getPaymentChannels returns this same list, so callers can change
     * it directly.
     */
    public void addPaymentChannel(PaymentChannel aPaymentChannel){
        if(aPaymentChannel!=null)
            iChannels.add(aPaymentChannel);
    }
    public String getDisplayName() {
        return iDisplayName;
    }
    public String getName() {
        return iName;
    }
    
    public List<PaymentChannel> getPaymentChannels() {
        return iChannels;
    }
    public void setDisplayName(String aDisplayName) {
        if(aDisplayName!=null)
            this.iDisplayName = aDisplayName;
    }
    public void setName(String aName) {
        if(aName!=null)
            this.iName = aName;
    }
    
}
