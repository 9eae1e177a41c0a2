// Stand-in for the Intercom client (a support messenger service): remembers the user and what was shown, shows nothing.
package io.intercom.android.sdk;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static final Intercom CLIENT = new Intercom();
    public Registration user;
    public String shown;

    public static Intercom client() { return CLIENT; }

    public void registerIdentifiedUser(Registration registration) { user = registration; }

    public void logout() { user = null; }

    public void displayMessenger() { shown = "messenger"; }

    public void displayHelpCenter() { shown = "help center"; }
}
