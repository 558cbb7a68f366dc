/*
 * Holds a billing summary of total, rate, message count and channel names. It is built either from
 * explicit values or from a loosely typed result map. The map constructor converts the two amounts
 * through Toolkit. It falls back to 0 or an empty list only when a value has the wrong type.
 */
package brirerio.com.peekeasy.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brirerio.com.peekeasy.Toolkit;

public class BillingPreview {

    private Double totalBilling;

    private Double rate;
    private Integer totalMessages;
    private List<String> channels;


    public BillingPreview(Double totalBilling,Double rate, Integer totalMessages, List<String> channels) {
        this.totalBilling = totalBilling;
        this.rate = rate;
        this.totalMessages = totalMessages;
        this.channels = channels;
    }

    /**
     * resultHashMap must be a HashMap with string keys. Any other type makes this first cast throw
     * before any field is set.
     */
    public BillingPreview(Object resultHashMap) {
        HashMap<String,Object> map = (HashMap<String, Object>) resultHashMap;

        this.totalBilling=  Toolkit.getDoubleValue(map.get("total_billing"));
        this.rate= Toolkit.getDoubleValue(map.get("rate"));

        try {
        // An absent key leaves null here. Only a value of another numeric type, such as a Long,
        // fails the cast and falls back to 0.
        this.totalMessages= (Integer) map.get("total_messages");
        }catch (Exception e){
            this.totalMessages=0;
            Log.e(getClass().getName(),e.getMessage());
        }
        try {
            // The generic cast is unchecked, so only a value that is not a List fails and yields
            // an empty list. Element types are not checked here.
            this.channels= (List<String>) map.get("channels");
        } catch (Exception e){
            this.channels= new ArrayList<>();
            Log.e(getClass().getName(),e.getMessage());
        }
    }


    public Double getTotalBilling() {
        return totalBilling;
    }

    public void setTotalBilling(Double totalBilling) {
        this.totalBilling = totalBilling;
    }

    public Double getRate() {
        return rate;
    }

    public void setRate(Double rate) {
        this.rate = rate;
    }

    public Integer getTotalMessages() {
        return totalMessages;
    }

    public void setTotalMessages(Integer totalMessages) {
        this.totalMessages = totalMessages;
    }

    public List<String> getChannels() {
        return channels;
    }

    public void setChannels(List<String> channels) {
        this.channels = channels;
    }
}
