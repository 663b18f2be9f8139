/*
 * Describes one image of a contact: a uid, a remote and a local location, a thumbnail path, a
 * date, an active flag and a raw resource id. The JSON constructor and toJson mirror each other,
 * and copy duplicates every field. Photo keeps Object's identity equality.
 */
package com.quabeto.faketime.contact;

import android.content.Context;
import android.content.res.TypedArray;

import com.quabeto.faketime.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import net.brivabex.util.Logger;

public class Photo implements Serializable, Cloneable {
    private String uid;
    private String remoteUri;
    private String filePath;
    private String fileThumbPath;
    private long date;
    private boolean active;
    private int raw;

    public Photo() {

    }

    public Photo(JSONObject data) throws JSONException {
        if (!data.isNull("uid")) {
            setUid(data.getString("uid"));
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
        if (!data.isNull("fileThumbPath")) {
            setFileThumbPath(data.getString("fileThumbPath"));
        }
    }

    /**
     * Returns raw when it matches an entry of the profile_photos array. Otherwise it stores
     * contact_1 in raw and returns that, so later calls and toJson also see contact_1.
     */
    public int resolveRaw(Context ctx) {
        boolean exists = false;
        TypedArray photos = ctx.getResources().obtainTypedArray(R.array.profile_photos);
        for (int i = 0; i < photos.length(); i++) {
            if (raw == photos.getResourceId(i,
                    R.drawable.contact_1)) {
                exists = true;
            }
        }
        // Releases the typed array once the scan is done; it is not read again afterwards.
        photos.recycle();
        if (!exists) {
            raw = R.drawable.contact_1;
        }
        return raw;
    }

    public String getUid() {
        return uid;
    }

    public void setRaw(int raw) {
        this.raw = raw;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setRemoteUri(String uri) {
        remoteUri = uri;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isActive() {
        return active;
    }

    protected Object clone() {
        return copy();
    }

    public String getFileThumbPath() {
        return this.fileThumbPath;
    }

    public void setFileThumbPath(String path) {
        this.fileThumbPath = path;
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
            if (this.fileThumbPath != null) {
                obj.put("fileThumbPath", this.fileThumbPath);
            }
            if (this.date > 0) {
                obj.put("date", this.date);
            }
            // active is written as 1 or 0 to match the reader. raw is always written and is 0 when
            // it was never set.
            obj.put("active", active ? 1 : 0);
            obj.put("raw", this.raw);
        } catch (Exception e) {
            Logger.warn("FAKETIME:Photo", e.getMessage());
        }
        return obj;
    }

    /**
     * uid must be non-null, since new String(null) throws NullPointerException. The other strings
     * are duplicated only when present.
     */
    protected Photo copy() {
        Photo d = new Photo();
        d.uid = new String(uid);
        d.remoteUri = remoteUri == null ? null : new String(remoteUri);
        d.filePath = filePath == null ? null : new String(filePath);
        d.fileThumbPath = fileThumbPath == null ? null : new String(fileThumbPath);
        d.date = date;
        d.active = active;
        d.raw = raw;
        return d;
    }
}
