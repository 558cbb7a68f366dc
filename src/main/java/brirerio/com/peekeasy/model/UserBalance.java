package brirerio.com.peekeasy.model;

import java.util.Map;

import brirerio.com.peekeasy.Toolkit;

/**
 * The user's credit: what was bought, what is left and how many paid notifications were sent.
 */
public class UserBalance {

    private double totalCredit;
    private double totalBalance;
    private int totalNotifications;

    public UserBalance(double totalCredit, double totalBalance, int totalNotifications) {
        this.totalCredit = totalCredit;
        this.totalBalance = totalBalance;
        this.totalNotifications = totalNotifications;
    }

    /**
     * Reads the map the cloud function getUserBalanceById answers; anything but a map throws
     * ClassCastException.
     */
    public UserBalance(Object resultMap) {
        Map<String, Object> map = (Map<String, Object>) resultMap;
        this.totalCredit = Toolkit.getDoubleValue(map.get("total_credit"));
        this.totalBalance = Toolkit.getDoubleValue(map.get("total_balance"));
        this.totalNotifications = Toolkit.getDoubleValue(map.get("total_notifications")).intValue();
    }

    public double getTotalCredit() {
        return totalCredit;
    }

    public double getTotalBalance() {
        return totalBalance;
    }
}
