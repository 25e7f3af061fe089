package com.talmedex.lekcher.api.database;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's profile, as the sign-in service gives it and the store saves it.
 */
public class UserData {
    public String uid;
    public String name;
    public String email;

    /**
     * The keys match the field names. Null fields stay in the map as null values.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", uid);
        map.put("name", name);
        map.put("email", email);
        return map;
    }
}
