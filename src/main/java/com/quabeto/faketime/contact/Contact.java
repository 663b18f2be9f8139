/*
 * Holds one contact: identity, name, number, a usage count, where it came from, a theme name, an
 * active flag, two timestamps, and lists of videos and photos. A contact is rebuilt from a
 * database row or from JSON alone. In a row, the "contact" column carries the JSON that toJson
 * writes, while the active flag, the dates and the source come from their own columns. toJson
 * writes the contact back without the active flag, which the JSON constructor refuses. copy and
 * clone build a deep copy that includes the photos and videos.
 */
package com.quabeto.faketime.contact;

import android.database.Cursor;

import com.quabeto.faketime.database.ContactDatabase.ContactSource;
import net.brivabex.util.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager Contact
 */
public class Contact implements Serializable, Cloneable, Comparable {
    /**
     * UID
     */
    private String uid;

    /**
     * Name
     */
    private String name;

    /**
     * Phone number
     */
    private String number;

    /**
     * Count.
     */
    private int count;

    /**
     * Source contact
     */
    private ContactSource source;

    /**
     * theme call
     */
    private String themeApp;

    /**
     * Active.
     */
    private boolean active;

    /**
     * Videos.
     */
    private List<Video> videos;

    /**
     * Contact photo
     */
    private List<Photo> photos;

    /**
     * Creation and update times. The row constructor keeps the larger of the JSON value and the
     * column value, and toJson writes each one only when it is above zero.
     */
    private long created;

    private long updated;

    /**
     * Constructor
     */
    public Contact() {
        setThemeApp("Messenger");
        videos = new ArrayList<Video>();
        photos = new ArrayList<Photo>();
    }

    /**
     * The JSON is parsed in this(...) before the try. So a malformed document escapes as
     * JSONException, and an "active" key escapes as IllegalArgumentException. A failure in the
     * column reads below is logged and rethrown wrapped in IOException.
     */
    public Contact(Cursor c) throws IOException, JSONException {
        this(c.getString(c.getColumnIndex("contact")));
        try {
            // Only a column value of exactly 1 means active; 0, 2 or any other value means
            // inactive.
            setActive(c.getInt(c.getColumnIndex("active")) != 1 ? false : true);
            long d = c.getLong(c.getColumnIndex("created_date"));
            // Keeps the larger value. With 500 in the JSON and 300 in the column, created stays
            // 500. With nothing in the JSON (0), the column value 300 wins.
            if (d > getCreated()) {
                setCreated(d);
            }
            d = c.getLong(c.getColumnIndex("updated_date"));
            if (d > getUpdated()) {
                setUpdated(d);
            }
            // The source column overrides any source from the JSON. A value matching none of the
            // three sources throws, and that surfaces as IOException.
            parseSource(c.getString(c.getColumnIndex("source")));
        } catch (Exception e) {
            Logger.log("FACEBOOK", "create contact " + c + e.getMessage(), e);
            throw new IOException(e);
        }
    }

    private Contact(String json) throws JSONException {
        this(new JSONObject(json));
    }

    /**
     * From Json
     *
     * @param data JSON data of the contact
     * @throws JSONException
     */
    private Contact(JSONObject data) throws JSONException {
        // Starts from the defaults: empty video and photo lists and the "Messenger" theme.
        this();
        // Any non-null "active" value is refused, because the flag is set only from the row's
        // column. An explicit JSON null passes, since isNull treats it like a missing key.
        if (!data.isNull("active")) {
            throw new IllegalArgumentException("not allow 'ative' here");
        }
        if (!data.isNull("uid")) {
            setUid(data.getString("uid"));
        }
        if (!data.isNull("name")) {
            setName(data.getString("name"));
        }
        if (!data.isNull("number")) {
            setNumber(data.getString("number"));
        }
        if (!data.isNull("source")) {
            parseSource(data.getString("source"));
        }
        if (!data.isNull("updated")) {
            setUpdated(data.getLong("updated"));
        }
        if (!data.isNull("count")) {
            setCount(data.getInt("count"));
        }
        if (!data.isNull("created")) {
            setCreated(data.getLong("created"));
        }
        // Each entry goes through addVideo, so a later video with the uid of an earlier one is
        // dropped.
        if (!data.isNull("video")) {
            JSONArray array = data.getJSONArray("video");
            for (int i = 0; i < array.length(); i++) {
                addVideo(new Video(array.getJSONObject(i)));
            }
        }
        if (!data.isNull("themeApp")) {
            setThemeApp(data.getString("themeApp"));
        } else {
            setThemeApp("Messenger");
        }
        if (!data.isNull("photo")) {
            JSONArray array = data.getJSONArray("photo");
            for (int i = 0; i < array.length(); i++) {
                addPhoto(new Photo(array.getJSONObject(i)));
            }
        }
    }

    /**
     * A null name sorts before any other name, and two null names are equal.
     */
    public int compareByName(Contact yc) {
        // Trace: with this.name null and yc.name "Ann", Boolean.compare(false, true) gives -1, so
        // this contact sorts first. When both are null, compare(true, true) gives 0.
        return (name == null | yc.name == null) ? Boolean.compare(yc.name == null, name == null) : name.compareTo(yc.name);
    }

    /**
     * Get UID
     *
     * @return UID
     */
    public String getUid() {
        return uid;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setThemeApp(CallTheme themeApp) {
        setThemeApp(themeApp.name);
    }

    /**
     * The list is created here if there is none.
     */
    public void addPhoto(Photo p) {
        if (photos == null) {
            photos = new ArrayList<Photo>();
        }
        // Photo does not override equals, so contains compares references. Only the very same
        // instance is skipped, and two photos with equal fields are both kept.
        if (!photos.contains(p)) {
            photos.add(p);
        }
    }

    /**
     * The list is created here if there is none; duplicates are detected through Video.equals,
     * i.e. by uid.
     */
    public void addVideo(Video v) {
        if (videos == null) {
            videos = new ArrayList<Video>();
        }
        if (!videos.contains(v)) {
            videos.add(v);
        }
    }

    /**
     * Set source
     *
     * @param source Source contact
     */
    public void setSource(ContactSource source) {
        this.source = source;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Set active state
     *
     * @param active is active.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Get name.
     *
     * @return Name
     */
    public String getName() {
        return name;
    }

    /**
     * Set updated
     *
     * @param updated newest update
     */
    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     * Edit name
     *
     * @param name new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get phone number
     *
     * @return Phone number
     */
    public String getNumber() {
        return number;
    }

    /**
     * Edit phone number
     *
     * @param number new phone number
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns the deep copy from copy rather than Object.clone, so the lists and their items are
     * not shared.
     */
    public Object clone() {
        return copy();
    }

    @Override
    public int compareTo(Object object) {
        // Natural order is by name; the argument must be a Contact, or the cast throws
        // ClassCastException.
        return this.compareByName((Contact) object);
    }

    public String getThemeApp() {
        return themeApp;
    }

    public void setThemeApp(String themeApp) {
        this.themeApp = themeApp;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * Compares the text with the toString form of each of the three sources. Null or any other
     * text throws IllegalArgumentException and leaves the current source unchanged.
     */
    public void parseSource(String source) {
        if (ContactSource.asset.toString().equals(source)) {
            setSource(ContactSource.asset);
        } else if (ContactSource.drm.toString().equals(source)) {
            setSource(ContactSource.drm);
        } else if (ContactSource.user.toString().equals(source)) {
            setSource(ContactSource.user);
        } else {
            throw new IllegalArgumentException("no source");
        }
    }

    /**
     * Contacts are equal when their uids are equal. This uid must be non-null, and o must be a
     * Contact.
     */
    public boolean equals(Object o) {
        return this.uid.equals(((Contact) o).uid);
    }

    /**
     * Clear photo
     */
    public void clearPhotos() {
        // A new empty list, so a list handed out before stays as it was.
        photos = new ArrayList<Photo>();
    }

    /**
     * Clear video
     */
    public void clearVideos() {
        videos = new ArrayList<Video>();
    }

    public List<Video> getVideos() {
        return videos;
    }

    public boolean isActive() {
        return active;
    }

    public ContactSource getSource() {
        return source;
    }

    public long getCreated() {
        return created;
    }

    public long getUpdated() {
        return updated;
    }

    /**
     * Get main photo
     *
     * @return the first active photo, else the last photo, or null if there is none
     */
    public Photo getMainPhoto() {
        // When no photo is active, the loop runs to the end and p keeps the last one. For [A
        // inactive, B active, C active] the result is B.
        Photo p = null;
        Iterator<Photo> iterator = photos.iterator();
        while (iterator.hasNext()) {
            p = iterator.next();
            if (p.isActive()) {
                break;
            }
        }
        return p;
    }

    /**
     * Same rule as getMainPhoto: the first active video, else the last video, or null for an empty
     * list.
     */
    public Video getMainVideo() {
        Video v = null;
        Iterator<Video> iterator = videos.iterator();
        while (iterator.hasNext()) {
            v = iterator.next();
            if (v.isActive()) {
                break;
            }
        }
        return v;
    }

    /**
     * Produces the JSON that the private JSON constructor reads back. Null strings and
     * non-positive dates are left out, count is always written, and both arrays are written even
     * when empty. Without "active", the output passes that constructor's check.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            if (uid != null) {
                obj.put("uid", uid);
            }
            if (name != null) {
                obj.put("name", name);
            }
            if (number != null) {
                obj.put("number", number);
            }
            if (source != null) {
                obj.put("source", source.toString());
            }
            obj.put("count", count);
            if (created > 0) {
                obj.put("created", created);
            }
            if (updated > 0) {
                obj.put("updated", updated);
            }
            JSONArray array = new JSONArray();
            for (int i = 0; i < videos.size(); i++) {
                array.put(videos.get(i).toJson());
            }
            obj.put("video", array);
            array = new JSONArray();
            for (int i = 0; i < photos.size(); i++) {
                array.put(photos.get(i).toJson());
            }
            obj.put("photo", array);
            obj.put("themeApp", themeApp == null ? "Messenger" : themeApp);
        } catch (Exception e) {
            Logger.warn("FAKETIME:Contact", e.getMessage());
        }
        return obj;
    }

    /**
     * uid must be non-null, because new String(null) throws NullPointerException. Each photo and
     * video is copied into the fresh lists that the no-arg constructor creates.
     */
    public Contact copy() {
        Contact d = new Contact();
        d.uid = new String(uid);
        d.name = name == null ? null : new String(name);
        d.number = number == null ? null : new String(number);
        d.source = source;
        d.active = active;
        // Replaces the "Messenger" default set by the constructor, so a null theme stays null in
        // the copy.
        d.themeApp = themeApp == null ? null : new String(themeApp);
        d.count = count;
        d.created = created;
        d.updated = updated;
        for (Photo p : photos) {
            d.addPhoto(p.copy());
        }
        for (Video v : videos) {
            d.addVideo(v.copy());
        }
        return d;
    }
}
