/*
 * Holds a user's name, email and uid, filled from a UserData record or from JSON and written back
 * to JSON. fromJson fills in defaults for missing keys, and both JSON methods print a
 * JSONException and carry on.
 */
package com.talmedex.lekcher.api.nearby;

import com.talmedex.lekcher.api.database.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private String name;
    private String email;
    private String uid;

    public UserInfo(UserData userInfo){
        // Field values are copied from the record, so later changes to it are not seen unless
        // updateFrom is called again.
        updateFrom(userInfo);
    }

    private UserInfo(String name, String email, String uid){
        this.name = name;
        this.uid = uid;
        this.email = email;
    }

    public static UserInfo fromJson(JSONObject object) {
        UserInfo userInfo = null;
        try {
            // A missing name becomes the empty string, while a missing uid or email becomes null.
            String name  = object.has("name")?object.getString("name"):"";
            String uid  = object.has("uid")? object.getString("uid"):null;
            String email  = object.has("email")? object.getString("email"):null;
            userInfo = new UserInfo(name,email,uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns null only when reading a present key throws JSONException.
        return userInfo;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    public void updateFrom(UserData userInfo) {
        this.name = userInfo.name;
        this.email = userInfo.email;
        this.uid = userInfo.uid;
    }

    public JSONObject toJson(){
        JSONObject object= new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null name written here comes back
            // from fromJson as "".
            object.put("name", name);
            object.put("email", email);
            object.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
