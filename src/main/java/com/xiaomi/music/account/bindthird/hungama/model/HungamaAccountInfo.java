/*
 * Holds a linked account's user id, three status flags and an encoded account name, and converts
 * them between forms. fastjson maps the annotated fields from their JSON keys, and toJson writes
 * those same keys with org.json. The Parcel constructor and writeToParcel carry all five fields.
 * clear empties the record, after which isValid reports false because the id is gone.
 */
package com.xiaomi.music.account.bindthird.hungama.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import org.json.JSONException;
import org.json.JSONObject;

public class HungamaAccountInfo implements Parcelable {

    @JSONField(name = "user_id")
    private String userId;

    @JSONField(name = "real_user")
    private boolean realUser;

    @JSONField(name = "new_user")
    private boolean newUser;

    @JSONField(name = "anonymous")
    private boolean isAnonymous;

    private String encodedMiAccountName;

    public HungamaAccountInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, real, new, anonymous, then
     * name. Booleans come back as bytes, so only 1 means true. Reordering either side shifts every
     * later field.
     */
    public HungamaAccountInfo(Parcel source) {
        this.userId = source.readString();
        this.realUser = source.readByte() == 1;
        this.newUser = source.readByte() == 1;
        this.isAnonymous = source.readByte() == 1;
        this.encodedMiAccountName = source.readString();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isRealUser() {
        return realUser;
    }

    public void setRealUser(boolean realUser) {
        this.realUser = realUser;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public void setAnonymous(boolean anonymous) {
        isAnonymous = anonymous;
    }

    public void setEncodedMiAccountName(String name) {
        this.encodedMiAccountName = name;
    }

    public String getEncodedMiAccountName() {
        return encodedMiAccountName;
    }

    /**
     * Restores the same state the no-arg constructor gives, so isValid returns false afterwards.
     */
    public void clear() {
        userId = null;
        realUser = false;
        newUser = false;
        isAnonymous = false;
        encodedMiAccountName = null;
    }

    /**
     * Any JSONException is only printed, so the returned string may lack later keys. A null userId
     * or encodedMiAccountName is left out rather than written, because org.json removes a key that
     * is put with null.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            json.put("new_user", newUser);
            json.put("real_user", realUser);
            json.put("anonymous", isAnonymous);
            json.put("encodedMiAccountName", encodedMiAccountName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeByte((byte) (this.realUser ? 1 : 0));
        dest.writeByte((byte) (this.newUser ? 1 : 0));
        dest.writeByte((byte) (this.isAnonymous ? 1 : 0));
        dest.writeString(this.encodedMiAccountName);
    }

    public static final Creator<HungamaAccountInfo> CREATOR = new Creator<HungamaAccountInfo>() {
        @Override
        public HungamaAccountInfo createFromParcel(Parcel source) {
            return new HungamaAccountInfo(source);
        }

        @Override
        public HungamaAccountInfo[] newArray(int size) {
            return new HungamaAccountInfo[size];
        }
    };

    /**
     * A record counts as usable only when userId is non-null and non-empty; the three flags are
     * not checked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(userId);
    }
}
