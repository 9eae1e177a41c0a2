// Stand-in for Intercom's user registration (a support messenger service).
package io.intercom.android.sdk.identity;

public class Registration {
    private String email;
    private String userId;

    public static Registration create() { return new Registration(); }

    public Registration withEmail(String email) { this.email = email; return this; }

    public Registration withUserId(String userId) { this.userId = userId; return this; }

    public String getEmail() { return email; }

    public String getUserId() { return userId; }
}
