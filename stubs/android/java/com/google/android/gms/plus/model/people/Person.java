package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

/**
 * Stand-in for play-services-plus' Person (play-services-plus is not served by any reachable registry),
 * written from the app's calls (LoginFragment: getId(), getName() and Name.toString() read as JSON).
 * Plus.PeopleApi builds it from the signed-in device account.
 */
public final class Person {
    private final String id;
    private final Name name;

    public Person(String id, String givenName, String familyName) {
        this.id = id;
        this.name = new Name(givenName, familyName);
    }

    /**
     * The real Person is an interface; this stub offers only two getters.
     */
    public String getId() { return id; }

    public Name getName() { return name; }

    /** toString() is JSON, like the real NameEntity: {"givenName":..,"familyName":..}. */
    public static final class Name {
        private final String givenName, familyName;

        Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        @Override
        public String toString() {
            return "{\"givenName\":" + JSONObject.quote(givenName) + ",\"familyName\":" + JSONObject.quote(familyName) + "}";
        }
    }
}
