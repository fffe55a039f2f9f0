/*
 * Holds the logged-in user's id, name, email, a flag and timestamp strings. getUserId, getId and
 * getLoginUserId all read one field, and getName and getUsername read another. Setting either
 * field therefore changes every getter that reads it.
 */
package app.model;

/**
 * The logged-in user, as parsed from the login response.
 */
public class UserProfile {

    private String userId;
    private String userName;
    private String email;
    private boolean recurring;
    /**
     * The timestamps stay as raw strings, and deletedAt is null unless set.
     */
    private String deletedAt;
    private String createdAt;
    private String updatedAt;

    public String getUserId() {
        return userId;
    }

    public String getId() {
        return userId;
    }

    public String getLoginUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return userName;
    }

    public String getUsername() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
