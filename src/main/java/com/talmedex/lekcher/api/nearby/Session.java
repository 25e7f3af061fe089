/*
 * Holds one presentation session: its presentation, presenter info, session id, current page state
 * and attendee list, backed by a FirestoreStore. create builds a presenter session and saves it
 * through the store. Only the save callback creates the attendee cache, so until that callback
 * runs addAttendee drops attendees and attendee lists are empty. The static encodeName and
 * decodeName pack presenter details into a length-prefixed name string and read them back, while
 * toFileName and decodeFileName do the same for "#fs" names. getManifest builds a gzip-compressed
 * manifest once and reuses it afterwards.
 */
package com.talmedex.lekcher.api.nearby;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.database.FirestoreStore;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

// Class for managing a presentation session
public class Session implements TimeSource {

		/**
		 * Computed once per process from the Build fields joined by an underscore, and written
		 * into every toFileName result.
		 */
		private final static String deviceInfo=
				Build.MANUFACTURER+"_"+Build.MODEL;
		/**
		 * Fixed at construction and also returned by now().
		 */
		private final long createdAt;
		private final boolean anonymousAttendance;
		private final Presentation presentation;
		private final UserInfo sessionInfo;
		private final String sessionId;
		private final FirestoreStore store;
		private final boolean testMode;
		private final com.talmedex.libs.ui.device.DeviceInfo hardware;

		@Nullable
		private AttendeeCache attendeeCache;
		/**
		 * Null until the first successful getManifest call, then reused.
		 */
		private byte[] manifestBytes;
		private String databaseId;
		/**
		 * setPage, setQuizTag and clearQuizTag change whichever PageState was last set, and
		 * getInfo returns that same object.
		 */
		private PageState info;

		public enum SessionType {PRESENTER, ATTENDEE}

		private @NonNull final SessionType type;
		private final @Nullable String extra;

		/**
		 * Starts at 2 and is changed only through setMode.
		 */
		private byte mode;

		Session(@NonNull SessionType type,
				String sessionId,
				@NonNull Presentation p,
				@NonNull UserInfo sessionInfo,
				@NonNull com.talmedex.libs.ui.device.DeviceInfo hardware,
				boolean registrationEnabled,
				boolean testMode,
				@Nullable String extra) {
			this.mode=2;
			this.info=new PageState();
			this.store=new FirestoreStore();
			this.presentation = p;
			this.sessionInfo = sessionInfo;
			this.hardware=hardware;
			this.sessionId = sessionId;
			this.type=type;
			createdAt = System.currentTimeMillis();
			anonymousAttendance=!registrationEnabled;
			this.testMode=testMode;
			this.extra=extra;
		}

		/**
		 * Attendees keyed by id, so adding an id again replaces the earlier entry. Adding and
		 * listing both take the lock, so a list is never read while an attendee is added.
		 */
		private static class AttendeeCache {
			private final Object lock = new Object();
			private HashMap<String, AttendeeEntry> attendees;

			/**
			 * Copies matching attendees into a new list while holding the lock, so callers can
			 * iterate the result without the lock. With connectedOnly true, only entries marked
			 * connected are included.
			 */
			List<Attendee> listAttendees(boolean connectedOnly) {
				ArrayList<Attendee> list = new ArrayList<Attendee>();
				synchronized (lock) {
					for (AttendeeEntry e : attendees.values()) {
						if (connectedOnly && e.connected) list.add(e.attendee);
					}
				}
				return list;
			}

			AttendeeCache() {
				this.attendees = new HashMap<>();
			}

			List<Attendee> getConnectedAttendees() {
				return listAttendees(true);
			}

			Attendee addAttendee(String sessionName, String attendeeId,
					byte userType) {
				synchronized (lock) {
					Attendee attendee = new Attendee(sessionName, attendeeId,
							userType);
					// A new entry starts at position 0 and count 0, marked connected.
					attendees.put(attendeeId, new AttendeeEntry(attendee, 0,
							0));
					return attendee;
				}
			}

			/**
			 * Wraps an attendee with a position, a count and a connected flag that starts true.
			 */
			private static class AttendeeEntry {
				Attendee attendee;
				int position;
				int count;
				boolean connected;

				AttendeeEntry(Attendee a, int position, int count) {
					attendee = a;
					this.position = position;
					this.count = count;
					connected = true;
				}
			}
		}

		private void notifyAttendee(Attendee attendee) {
			// Each attendee added to the cache, and in test mode each fake attendee, is passed to
			// store.saveAttendee together with this session.
			store.saveAttendee(this, attendee);
		}

		private void resetAttendeeCache() {
			attendeeCache = new AttendeeCache();
		}

		/**
		 * A session with registration enabled offers no anonymous attendance: a true
		 * registrationEnabled leaves anonymousAttendance false.
		 */
		static Session create(@NonNull Presentation p,
				@NonNull UserInfo info,
				@NonNull com.talmedex.libs.ui.device.DeviceInfo hardware,
				boolean registrationEnabled,
				boolean testMode,
				String place) {
			SessionIdGenerator idGen=new SessionIdGenerator();
			Session s=new Session(SessionType.PRESENTER,idGen.generate(),p,info,
					hardware,registrationEnabled,testMode,place);
			// Must run after construction, because the attendee cache is created only in the
			// callback this starts.
			s.loadAttendees();
			return s;
		}

		static CompositeKey decodeFileName(String encodedName) {
			// Names without the "#fs" marker are not file names and give null.
			if(!encodedName.startsWith("#fs")) {
				return null;
			}
			try {
				// Removes the marker, decodes the rest with TextCodec, and reads back the three
				// UTF strings toFileName writes, in the same order.
				String substring=encodedName.replace("#fs","");
				byte[] encoded=com.talmedex.lekcher.api.compression.TextCodec.decode(substring);
				ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
				DataInputStream dis = new DataInputStream(bais);
				String serviceId=dis.readUTF();
				String endpointId=dis.readUTF();
				String deviceInfo=dis.readUTF();
				common.core.io.util.StreamUtils.closeInput(dis);
				common.core.io.util.StreamUtils.closeInput(bais);
				return new CompositeKey("#fs",serviceId,endpointId,deviceInfo);
			} catch (Exception e) {
				Log.d("Session","Error decoding encodedName: "+e.getMessage());
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Expects a two-digit decimal length, then that many encoded characters, then the plain
		 * title; a length over 99 comes as "00", its digits and a '.'. A name in neither form
		 * gives null.
		 */
		@Nullable
		static PresenterSpecs decodeName(String encodedName) {
			Log.d("Session","encodedName: "+encodedName);
			try {
				int lengthLength=2;
				int len=Integer.parseInt(encodedName.substring(0,lengthLength));
				if(len==0) {
					// A payload over 99 characters: "00", its length, then '.' (see encodeName).
					lengthLength=encodedName.indexOf('.')+1;
					// For "00123." followed by the payload, indexOf('.') is 5, so lengthLength is
					// 6 and characters 2 to 4 give the length 123.
					len=Integer.parseInt(encodedName.substring(2,lengthLength-1));
				}
				String substring=encodedName.substring(lengthLength,lengthLength+len);
				byte[] encoded=com.talmedex.lekcher.api.compression.TextCodec.decode(substring);
				ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
				DataInputStream dis = new DataInputStream(bais);
				// The reads must follow encodeName's write order exactly. Any mismatch shifts
				// every later field or throws.
				int badge=dis.readInt();
				int color=dis.readInt();
				int page=dis.readInt();
				String sessionId=dis.readUTF();
				byte flags=dis.readByte();
				String extra=dis.readUTF();
				String presenterNick=dis.readUTF();
				common.core.io.util.StreamUtils.closeInput(dis);
				common.core.io.util.StreamUtils.closeInput(bais);
				// An empty extra is turned back into null, matching encodeName, which writes a
				// null extra as "".
				extra=extra.equals("") ? null : extra;
				// Everything after the payload is the plain title.
				String title=encodedName.substring(lengthLength+len);
				return new PresenterSpecs(title,badge,color,page,sessionId,
						flags,extra,presenterNick);
			} catch (Exception e) {
				Log.d("Session","Error decoding encodedName: "+e.getMessage());
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Field order must match decodeName exactly: badge, color, page, session id, flags, extra,
		 * nick. For example, a 36-character payload gives "36" + payload + title. A payload longer
		 * than 99 characters gives "00" + its length + "." + payload + title: no payload is 0
		 * characters long, and '.' is not in TextCodec's alphabet.
		 */
		static String encodeName(int pageIndex, String title, int badge, int color,
				String sessionId, boolean anonymousAttendance, String extra, String nick) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(badge);
				dos.writeInt(color);
				dos.writeInt(pageIndex);
				dos.writeUTF(sessionId);
				// Bit 0 of flags holds anonymousAttendance; no other bits are set.
				byte flags=anonymousAttendance ? (byte)1 :(byte)0;
				dos.writeByte(flags);
				// writeUTF throws on null, so a missing extra is written as an empty string.
				extra=extra==null ? "" : extra;
				dos.writeUTF(extra);
				dos.writeUTF(nick);
				dos.flush();
				byte[] raw=baos.toByteArray();
				String encoded=com.talmedex.lekcher.api.compression.TextCodec.encode(raw);
				common.core.io.util.StreamUtils.closeOutput(dos);
				common.core.io.util.StreamUtils.closeOutput(baos);
				Log.d("Session","encodedName: "+encoded);
				// The round-trip decode is only logged and does not affect the result.
				String decoded=new String(com.talmedex.lekcher.api.compression.TextCodec.decode(encoded));
				Log.d("Session","encodedNameOpen: "+decoded);
				// String.format pads short lengths, so a 7-character payload gets "07" and the
				// decoder can always read two digits first.
				String prefix=encoded.length()>99 ? "00"+encoded.length()+"." : String.format("%02d",encoded.length());
				return prefix+encoded+title;
			} catch (IOException e) {
				Log.d("Session","Error decoding encodedName: "+e.getMessage());
				e.printStackTrace();
				return null;
			}
		}

		private List<Attendee> getAttendees() {
			// Reads the field once, so the null check and the call use the same cache.
			AttendeeCache cache = attendeeCache;
			return cache != null ? cache.getConnectedAttendees() : Collections.emptyList();
		}

		public interface AttendeeListener {
			public void onAttendees(List<Attendee> list);
		}

		/**
		 * In test mode, the fake attendees are sent to the store first. Failures are only logged,
		 * and the cache is still reset afterwards.
		 */
		private void onFakeAttendeesLoaded(Task discardThis) {
			// The task's outcome is not inspected.
			if (testMode) {
				try {
					for (Attendee a : Attendee.loadFakeAttendees()) {
						this.notifyAttendee(a);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			this.resetAttendeeCache();
		}

		private void loadAttendees() {
			this.store.saveSession(this,t->{this.onFakeAttendeesLoaded(t);});
		}

		/**
		 * Dropped without any effect while the cache is still null.
		 */
		void addAttendee(String sessionName,String attendeeId,byte userType) {
			AttendeeCache cache = attendeeCache;
			if (cache != null) {
				this.notifyAttendee(cache.addAttendee(sessionName,attendeeId,userType));
			}
		}

		public void setInfo(PageState ps) {
			info = ps;
		}

		/**
		 * Any quiz tag is cleared before the page changes.
		 */
		public void setPage(int p) {
			clearQuizTag();
			info.page = p;
		}

		void setQuizTag(long quizSlideId) {
			// For example, slide id 42 gives the tag "quiz:42".
			info.quizTag = "quiz:" + quizSlideId;
		}

		public void setDatabaseId(String id) {
			databaseId = id;
		}

		public void setMode(byte m) {
			mode = m;
		}

		@Override
		public long now() {
			return createdAt;
		}

		void clearQuizTag() {
			info.quizTag = null;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || Session.class != o.getClass()) return false;

			Session session = (Session) o;

			if (!presentation.equals(session.presentation)) return false;
			if (type != session.type) return false;
			return sessionId != null ? sessionId.equals(session.sessionId) : session.sessionId == null;

		}

		/**
		 * Produces "#fs" plus the TextCodec form of the endpoint id, session id and device info,
		 * which decodeFileName reverses. Returns null on an IOException.
		 */
		String toFileName(@NonNull Endpoint e) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(e.getId());
				dos.writeUTF(sessionId);
				dos.writeUTF(deviceInfo);
				dos.flush();
				byte[] raw=baos.toByteArray();
				String encoded=com.talmedex.lekcher.api.compression.TextCodec.encode(raw);
				common.core.io.util.StreamUtils.closeOutput(dos);
				common.core.io.util.StreamUtils.closeOutput(baos);
				return "#fs"+encoded;
			} catch (IOException ex) {
				Log.d("Session","Error decoding encodedName: "+ex.getMessage());
				ex.printStackTrace();
				return null;
			}
		}

		@Override
		public int hashCode() {
			int result = presentation.hashCode();
			result = 31 * result + type.hashCode();
			result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
			return result;
		}

		/**
		 * Fills encodeName from the presentation's name, badge and color, this session's id,
		 * anonymous flag and extra, and the presenter name from sessionInfo.
		 */
		String toEncodedName(int pageIndex) {
			return encodeName(pageIndex,
					presentation.getName(),
					presentation.getBadge(),
					presentation.getColor(),
					sessionId,
					anonymousAttendance,
					extra,
					sessionInfo.getName());
		}

		/**
		 * Returns the session manifest, encoded and cached after the first call
		 *
		 * @return the encoded session manifest
		 */
		byte[] getManifest() {
			// Once built, later changes to sessionInfo or the stored manifest are not reflected.
			if (manifestBytes != null) return manifestBytes;
			try {
				JSONObject payload = PresentationManager.getInstance()
						.readManifest(presentation.getPresentationId(), presentation.getOrigin());
				JSONObject manifest = payload.getJSONObject("manifest");
				// The private resource metadata is removed before the session fields are added, so
				// it never reaches the compressed output.
				if (manifest.has("resource_metadata_private"))
					manifest.remove("resource_metadata_private");
				payload.put("session_id", sessionId);
				payload.put("session_info", sessionInfo.toJson());
				payload.put("hardware",hardware.getHardwareInfo());
				manifestBytes = com.talmedex.lekcher.api.compression.GzipCodec.compress(payload.toString());
				return manifestBytes;
			} catch (Exception e) {
				e.printStackTrace();
				throw sneakyThrow(new PresentationException(121, e));
			}
		}

		// Throws the given exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}

		public FirestoreStore getStore() {
			return store;
		}

		public PageState getInfo() {
			return info;
		}

		public @NonNull Presentation getPresentation() {
			return presentation;
		}

		public @NonNull UserInfo getSessionInfo() {
			return sessionInfo;
		}

		public String getDatabaseId() {
			return databaseId;
		}

		public String getSessionId() {
			return sessionId;
		}

		public byte getMode() {
			return mode;
		}

		public @NonNull SessionType getType() {
			return type;
		}

		public String getPresenterUid() {
			return sessionInfo.getUid();
		}

		boolean isTestMode() {
			return testMode;
		}

		/**
		 * Runs only when test mode is off; otherwise the listener is never called. The result is
		 * delivered on the handler's thread.
		 */
		public void fetchAttendees(AttendeeListener listener,Handler handler) {
			if(!isTestMode()) {
				// A separate thread so the caller does not wait for the cache lock.
				Thread t=new Thread("attendee_list") {
					@Override
					public void run() {
						List<Attendee> list=getAttendees();
						handler.post(()->{
							if(listener!=null) {
								listener.onAttendees(list);
							}
						});
					}
				};
				t.start();
			}
		}
}
