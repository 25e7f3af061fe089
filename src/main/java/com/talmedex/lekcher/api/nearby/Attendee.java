/*
 * Value object for one session attendee (name, email and a uid type byte) that can be turned into
 * a map for storage and printed for logs. loadFakeAttendees builds test attendees from
 * FakeDataSource.
 */
package com.talmedex.lekcher.api.nearby;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Attendee implements Serializable {
	
	public String name;
	public String email;
	public byte uidType;
	
	public Attendee(String name, String email,byte uidType) {
		this.name = name;
		this.email = email;
		this.uidType=uidType;
	}
	
	public static List<Attendee> loadFakeAttendees() {
		ArrayList<Attendee> attendees = new ArrayList<Attendee>(FakeDataSource.contactEntries.length);
		// contactEntries is read as name, email pairs, and every fake attendee gets uid type 10.
		for (int i = 0; i < FakeDataSource.contactEntries.length; i+=2) {
			String name=FakeDataSource.contactEntries[i];
			String email=FakeDataSource.contactEntries[i+1];
			Attendee attendee=new Attendee(name,email,(byte)10);
			attendees.add(attendee);
			Log.d("Attendee","Creating fake attendee: "+attendee);
		}
		return attendees;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>();
		map.put("name", name);
		map.put("email", email);
		// attendee_id repeats the email, and uid_type is stored as text, so byte 10 becomes "10".
		map.put("attendee_id", email);
		map.put("uid_type",""+uidType);
		return map;
	}

	@Override
	public String toString() {
		return "Attendee{" +
				"name='" + name + '\'' +
				", email='" + email + '\'' +
				", uidType=" + uidType +
				'}';
	}
}
