/*
 * Represents a notification from one user to another as a Parse object of class UserNotification.
 * Its sender, receiver, sent and seen flags, texts, points, trigger type, sender name and content
 * id live in the Parse field map through put and get. It can be built from explicit values or
 * copied from a fetched ParseObject. The copy keeps the objectId, so it refers to the same backend
 * object.
 */
package brirerio.com.peekeasy.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("UserNotification")
public class UserNotification extends ParseObject {
    private ParseUser sender;
    private ParseUser receiver;
    private boolean is_sent;
    private String body;
    private Double points;
    private String title;
    private String senderUsername;
    private String platform;
    private String triggerType;
    private String contentId;
    private boolean seen;

    /**
     * Parse needs this no-argument constructor to instantiate fetched objects.
     */
    public UserNotification() {    }

    /**
     * className goes to the ParseObject constructor, and every other value goes through its setter
     * into the Parse fields.
     */
    public UserNotification(String className,ParseUser sender, ParseUser receiver, boolean is_sent, boolean seen, String title, String body, String platform, Double points, String triggerType, String senderUsername, String contentId) {
        super(className);
        setSender(sender);
        setReceiver(receiver);
        setIs_sent(is_sent);
        setSeen(seen);
        setTitle(title);
        setBody(body);
        setPlatform(platform);
        setPoints(points);
        setTriggerType(triggerType);
        setSenderUsername(senderUsername);
        setContentId(contentId);
    }

    /**
     * Copies each field by name from a generic ParseObject. Missing booleans come back false, and
     * missing points come back 0.
     */
    public UserNotification(String className,ParseObject notification) {
        super(className);
        // With the same objectId, this instance addresses the backend object it was copied from.
        setObjectId(notification.getObjectId());
        setSender(notification.getParseUser("sender"));
        setReceiver(notification.getParseUser("receiver"));
        setIs_sent(notification.getBoolean("is_sent"));
        setSeen(notification.getBoolean("seen"));
        setTitle(notification.getString("title"));
        setBody(notification.getString("body"));
        setPlatform(notification.getString("platform"));
        setPoints(notification.getDouble("points"));
        setTriggerType(notification.getString("triggerType"));
        setSenderUsername(notification.getString("senderUsername"));
        setContentId(notification.getString("contentId"));
    }

    public ParseUser getSender() {
        return getParseUser("sender");
    }

    public void setSender(ParseUser sender) {
        put("sender",sender);
    }

    public ParseUser getReceiver() {
        return getParseUser("receiver");
    }

    public void setReceiver(ParseUser receiver) {
        put("receiver",receiver);
    }

    /**
     * getBoolean returns false when the field was never set.
     */
    public boolean isIs_sent() {
        return getBoolean("is_sent");
    }

    public void setIs_sent(boolean is_sent) {
        put("is_sent",is_sent);
    }

    public boolean isSeen() {
        return getBoolean("seen");
    }

    public void setSeen(boolean seen) {
        put("seen",seen);
    }

    public String getTitle() {
        return getString("title");
    }

    public void setTitle(String title) {
        put("title",title);
    }

    public String getBody() {
        return getString("body");
    }

    public void setBody(String body) {
        put("body",body);
    }

    public String getPlatform() {
        return getString("platform");
    }

    public void setPlatform(String platform) {
        put("platform",platform);
    }

    public Double getPoints() {
        return getDouble("points");
    }

    /**
     * Also keeps the value in the Java field, but getPoints reads only the Parse field.
     */
    public void setPoints(Double points) {
        this.points = points;
        put("points",points);
    }

    public String getTriggerType() {
        return getString("triggerType");
    }

    public void setTriggerType(String triggerType) {
        put("triggerType",triggerType);
    }

    public String getSenderUsername() {
        return getString("senderUsername");
    }

    public void setSenderUsername(String senderUsername) {
        // As with points, the Java copy is written but getSenderUsername reads the Parse field.
        this.senderUsername = senderUsername;
        put("senderUsername",senderUsername);
    }

    public String getContentId() {
        return getString("contentId");
    }

    public void setContentId(String contentId) {
        put("contentId",contentId);
    }

   }
