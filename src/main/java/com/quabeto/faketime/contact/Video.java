/*
 * Describes one video of a contact: a uid, a raw resource id, a remote and a local location, a
 * date, a MIME type, an active flag and an optional Photo. The Photo is stored as a nested JSON
 * object under "photo". The JSON constructor and toJson mirror each other, with active written as
 * 1 or 0. equals and hashCode look only at uid, which Contact.addVideo relies on to drop
 * duplicates.
 */
package com.quabeto.faketime.contact;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import net.brivabex.util.Logger;

public class Video implements Serializable, Cloneable {
    private String uid;
    private int raw;
    private String remoteUri;
    private String filePath;
    private long date;
    private String mime;
    private boolean active;

    private Photo photo;

    public Video() {

    }

    public Video(JSONObject data) throws JSONException {
        if (!data.isNull("uid")) {
            setUid(data.getString("uid"));
        }
        if (!data.isNull("mime")) {
            setMime(data.getString("mime"));
        }
        if (!data.isNull("remoteUri")) {
            setRemoteUri(data.getString("remoteUri"));
        }
        if (!data.isNull("filePath")) {
            setFilePath(data.getString("filePath"));
        }
        if (!data.isNull("date")) {
            setDate(data.getLong("date"));
        }
        if (!data.isNull("active")) {
            // Only 1 means active; any other number means inactive.
            setActive(data.getInt("active") != 1 ? false : true);
        }
        if (!data.isNull("raw")) {
            setRaw(data.getInt("raw"));
        }
        if (!data.isNull("photo")) {
            // The nested object is read with the Photo JSON constructor.
            setPhoto(new Photo(data.getJSONObject("photo")));
        }
    }

    public String getUid() {
        return uid;
    }

    public void setRaw(int id) {
        this.raw = id;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRemoteUri(String uri) {
        remoteUri = uri;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public boolean isActive() {
        return active;
    }

    public Photo getPhoto() {
        return photo;
    }

    /**
     * obj must be a Video and uid must be non-null; otherwise this throws ClassCastException or
     * NullPointerException.
     */
    public boolean equals(Object obj) {
        return this.uid.equals(((Video) obj).uid);
    }

    public int hashCode() {
        return uid.hashCode();
    }

    public int getRaw() {
        return raw;
    }

    protected Video copy() {
        Video d = new Video();
        d.uid = new String(uid);
        d.raw = raw;
        d.remoteUri = remoteUri == null ? null : new String(remoteUri);
        d.filePath = filePath == null ? null : new String(filePath);
        d.date = date;
        d.mime = mime == null ? null : new String(mime);
        d.active = active;
        // The photo is copied as well, so the copy and the original never share a Photo.
        d.photo = photo == null ? null : photo.copy();
        return d;
    }

    protected Object clone() {
        return copy();
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            if (uid != null) {
                obj.put("uid", uid);
            }
            if (this.remoteUri != null) {
                obj.put("remoteUri", remoteUri);
            }
            if (this.filePath != null) {
                obj.put("filePath", this.filePath);
            }
            if (this.date > 0) {
                obj.put("date", this.date);
            }
            if (this.mime != null) {
                obj.put("mime", this.mime);
            }
            // raw is always written and is 0 when it was never set, while date is written only
            // when it is above zero.
            obj.put("active", active ? 1 : 0);
            obj.put("raw", this.raw);
            if (this.photo != null) {
                obj.put("photo", this.photo.toJson());
            }
        } catch (Exception e) {
            Logger.warn("FAKETIME:video", e.getMessage());
        }
        return obj;
    }
}
