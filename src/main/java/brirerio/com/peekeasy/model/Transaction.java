/*
 * Records a store purchase as a Parse object of class Transaction, so it can be saved to and
 * queried from the backend. Every getter and setter reads or writes a named Parse field with get
 * or put, not the Java fields. The Purchase constructor copies the Play Billing purchase and
 * converts its time to seconds. It also attaches the user held by CentralController. Then, by SKU
 * type, it stores either the auto-renew flag or a points value parsed from the formatted price.
 */
package brirerio.com.peekeasy.model;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import brirerio.com.peekeasy.CentralController;

/**
 * The annotation binds this subclass to the backend class Transaction that saves and queries use.
 */
@ParseClassName("Transaction")
public class Transaction extends ParseObject {
    private String orderId;
    private String packageName;
    private String productId;
    private Integer purchaseState;
    private Long purchaseTime;
    private String purchaseToken;
    private Boolean autoRenewing;
    private Boolean acknowledged;
    private Double points;
    private String txType;
    private String platform;
    private ParseUser userId;
    private Integer expirationTime;

    private Boolean is_active;

    /**
     * Parse needs a public no-argument constructor to build instances it fetches.
     */
    public Transaction() {
    }

    /**
     * Each value goes through its setter into the Parse fields. userId and owner are left unset
     * here.
     */
    public Transaction(String orderId, String packageName, String productId, Integer purchaseState, Long purchaseTime, String purchaseToken, Boolean autoRenewing, Boolean acknowledged, Double points, String txType, String platform,Integer expirationTime) {
        setOrderId(orderId);
        setPackageName(packageName);
        setProductId(productId);
        setPurchaseState(purchaseState);
        setPurchaseTime(purchaseTime);
        setPurchaseToken(purchaseToken);
        setAutoRenewing(autoRenewing);
        setAcknowledged(acknowledged);
        setPoints(points);
        setTxType(txType);
        setPlatform(platform);
        setExpirationTime(expirationTime);
    }

    public Transaction(Purchase purchase, String txType, SkuDetails skuDetails) {
        this.setOrderId(purchase.getOrderId());
        this.setPackageName(purchase.getPackageName());
        this.setProductId(purchase.getSku());
        this.setPurchaseState(purchase.getPurchaseState());
        this.setPurchaseToken(purchase.getPurchaseToken());
        this.setAcknowledged(purchase.isAcknowledged());
        // Purchase time arrives in milliseconds, and integer division keeps whole seconds, e.g.
        // 5123 becomes 5.
        this.setPurchaseTime(purchase.getPurchaseTime() / 1000);
        // Links the transaction to whichever user the CentralController singleton holds at this
        // moment.
        this.setUserId(CentralController.getInstance().currentUser);
        this.setTxType(txType);
        this.setPlatform("android");

        // Check for SUBS
        switch (txType) {
            case BillingClient.SkuType.SUBS:
                this.setAutoRenewing(purchase.isAutoRenewing());
                break;
            case BillingClient.SkuType.INAPP:
                // strip the trailing currency suffix from the formatted price
                int countryLenghts = 2;
                // Drops the last two characters and turns a decimal comma into a dot before
                // parsing, e.g. "4,99 €" (length 6) keeps "4,99" and stores 4.99. A price shorter
                // than two characters throws StringIndexOutOfBoundsException. A leftover that is
                // not a plain number, such as "1.234.56", throws NumberFormatException.
                int i = skuDetails.getPrice().length() - countryLenghts;
                this.setPoints(Double.valueOf(skuDetails.getPrice().substring(0, i).replace(",", ".")));
        }
    }

    public String getOrderId() {
        return this.getString("orderId");
    }

    public void setOrderId(String orderId) {
        this.put("orderId", orderId);
    }

    public String getPackageName() {
        return this.getString("packageName");
    }

    public void setPackageName(String packageName) {
        this.put("packageName", packageName);
    }

    public String getProductId() {
        return this.getString("productId");
    }

    public void setProductId(String productId) {
        this.put("productId", productId);
    }

    public Integer getPurchaseState() {
        // getInt yields 0 for a missing field, so an unset state reads the same as state 0.
        return this.getInt("purchaseState");
    }

    public void setPurchaseState(Integer purchaseState) {
        this.put("purchaseState", purchaseState);
    }

    public Long getPurchaseTime() {
        return this.getLong("purchaseTime");
    }

    public void setPurchaseTime(Long purchaseTime) {
        this.put("purchaseTime", purchaseTime);
    }

    public String getPurchaseToken() {
        return this.getString("purchaseToken");
    }

    public void setPurchaseToken(String purchaseToken) {
        this.put("purchaseToken", purchaseToken);
    }

    public Boolean getAutoRenewing() {
        return this.getBoolean("autoRenewing");
    }

    public void setAutoRenewing(Boolean autoRenewing) {
        this.put("autoRenewing", autoRenewing);
    }

    public Boolean getAcknowledged() {
        return this.getBoolean("acknowledged");
    }

    public void setAcknowledged(Boolean acknowledged) {
        this.put("acknowledged", acknowledged);
    }

    public Double getPoints() {
        return this.getDouble("points");
    }

    public void setPoints(Double points) {
        this.put("points", points);
    }

    public String getTxType() {
        return this.getString("txType");
    }

    public void setTxType(String txType) {
        this.put("txType", txType);
    }

    public String getPlatform() {
        return this.getString("platform");
    }

    public void setPlatform(String platform) {
        this.put("platform", platform);
    }

    public ParseUser getUserId() {
        return this.getParseUser("userId");
    }

    public void setUserId(ParseUser userId) {
        this.put("userId", userId);
    }

    /**
     * As with purchaseState, a missing expirationTime reads as 0.
     */
    public Integer getExpirationTime() {
        return this.getInt("expirationTime");
    }

    public void setExpirationTime(Integer expirationTime) {
        this.put("expirationTime", expirationTime);
    }
    public Boolean getIs_active() {
        return this.getBoolean("is_active");
    }

    public void setIs_active(Boolean is_active) {
        this.put("is_active", is_active);
    }



    /**
     * Reads the owner field, which is separate from userId. The Purchase constructor fills only
     * userId, and setOwner is the only writer of owner here.
     */
    public ParseUser getUser() {
        return this.getParseUser("owner");
    }

    public void setOwner(ParseUser user) {
        this.put("owner", user);
    }

}
