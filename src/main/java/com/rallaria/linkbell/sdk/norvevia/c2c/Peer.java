/*
 * Describes one remote peer and can be copied, sorted, compared, parceled and serialized. equals
 * and hashCode use the peer id ignoring case, while ordering uses innerId, so two peers can be
 * equal yet not compare as 0. Setters turn null into an empty string and trim whitespace. Extras
 * travel in a parcel but are lost in Java serialization, where readObject replaces them with an
 * empty map.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

/** Class that holds peer-related information */
public class Peer implements Parcelable, Serializable, Cloneable, Comparable {

    /** Internal id, used for ordering peers */
    long                            innerId     = Integer.MIN_VALUE;
    private String                  peerId;
    private String                  account;
    private String                  password;
    private String                  description;
    private String                  targetSsid;
    private byte[]                  thumbnail;  // null until set
    private transient SparseArray<Object> extras = new SparseArray<>();

    /**
     * All strings start empty rather than null; thumbnail stays null and innerId keeps its field
     * default.
     */
    public Peer() {
        peerId = "";
        account = "";
        password = "";
        description = "";
        targetSsid = "";
    }

    /**
     * Compare with another peer class by 'innerId'
     *
     * @param another is a peer object or an object want to be compared with current peer object.
     * @return {@code -1} in case of current object 'innerId' is less than another;
     *          {@code  0} in case of they're equal;
     *          {@code  1} in case of current object 'innerId' is greater than another.
     */
    public int compareByInnerId(@NonNull Peer another) {
        // Returns -1, 0 or 1 by comparing the long ids; for example innerId 5 against 9 gives -1.
        return innerId > another.innerId ? 1 : (innerId < another.innerId ? -1 : 0);
    }

    public Peer setPeerId(String id) {
        // Null becomes empty and the result is trimmed, so "  cam01 " is stored as "cam01";
        // returns this for chaining.
        this.peerId = id == null ? "" : id;
        this.peerId = this.peerId.trim();
        return this;
    }

    public String getPeerId() {
        // A null id is replaced with an empty string, so equals never calls equalsIgnoreCase on
        // null.
        if (this.peerId == null){
            this.peerId = "";
        }
        return peerId;
    }


    public Peer setAccount(String account) {
        this.account = account == null ? "" : account;
        this.account = this.account.trim();
        return this;
    }

    public String getAccount() {
        return account;
    }

    public Peer setPassword(String password) {
        this.password = password == null ? "" : password;
        this.password = this.password.trim();
        return this;
    }

    public String getPassword() {
        return password;
    }


    /* Override methods */
    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // A non-Peer argument throws ClassCastException.
        return compareByInnerId((Peer)another);
    }


    /** Make a copy of this object */
    public Peer copy() {
        // The thumbnail array is duplicated, but extras values are put by reference, so mutable
        // extras are shared between the copy and the original.
        Peer out = new Peer();
        out.innerId = innerId;
        out.peerId = peerId;
        out.account = account;
        out.password = password;
        out.description = description;
        out.targetSsid = targetSsid;
        if(thumbnail != null) {
            out.thumbnail = Arrays.copyOf(thumbnail, thumbnail.length);
        }
        for(int i = 0; i < extras.size(); i++) {
            int key = extras.keyAt(i);
            Object element = extras.get(key);
            out.extras.put(key, element);
        }
        return out;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object another) {
        // Only peer ids are compared, ignoring case; for example "CAM01" equals "cam01" whatever
        // the other fields hold.
        return  another != null && another instanceof Peer && ((Peer)another).getPeerId()
                .equalsIgnoreCase(this.peerId);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Lowercasing before summing the bytes makes ids that differ only in case hash alike; for
        // example "AB" and "ab" both give 97+98=195. An empty id hashes to Integer.MIN_VALUE.
        if(this.peerId == null || this.peerId.isEmpty()) {
            hash = Integer.MIN_VALUE;
        } else {
            byte[] bytes = peerId.toLowerCase(Locale.getDefault()).getBytes();
            for(byte b : bytes) {
                hash += b;
            }
        }
        return hash;
    }

    @Override
    public String toString() {
        String result = "\n>> Class 'Peer' toString()\n>> innerId = " + innerId;
        // The password is masked unless it is null.
        result += "\n>> peerId = " + peerId + ", account = " + account + ", password = " + (password == null ? "null" : "******");
        result += "\n>> description = " + description + ", targetSsid = " + targetSsid;
        result += ", thumbnail len = " + (thumbnail == null ? 0 : thumbnail.length);

        for(int i = 0; i < extras.size(); i++) {
            int key = extras.keyAt(i);
            result += "\n>> key = " + key + ", value = " + extras.get(key);
        }

        return result;
    }



    /* Parcelable functions */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(innerId);
        dest.writeString(peerId);
        dest.writeString(account);
        dest.writeString(password);
        dest.writeString(description);
        dest.writeString(targetSsid);
        // A length prefix precedes the bytes, with 0 meaning no thumbnail, so an empty array is
        // read back as null.
        if(thumbnail == null){
            dest.writeInt(0);
        }else{
            dest.writeInt(thumbnail.length);
            dest.writeByteArray(thumbnail);
        }
        // Values in extras must be types Parcel can write, or writeSparseArray throws.
        dest.writeSparseArray(extras);
    }

    public static final Creator<Peer> CREATOR = new Creator<Peer>() {
        @Override
        public Peer createFromParcel(Parcel in) {
            return new Peer(in);
        }

        @Override
        public Peer[] newArray(int size) {
            return new Peer[size];
        }
    };

    private Peer(Parcel src) {
        this.innerId = src.readLong();
        this.peerId = src.readString();
        this.account = src.readString();
        this.password = src.readString();
        this.description = src.readString();
        this.targetSsid = src.readString();

        int len = src.readInt();
        // readByteArray needs an array of the written length, which the prefix supplies.
        if (len != 0) {
            this.thumbnail = new byte[len];
            src.readByteArray(this.thumbnail);
        }
        this.extras = src.readSparseArray(Peer.class.getClassLoader());
    }

    /**
     * Java deserialization leaves the transient extras null because field initializers do not run,
     * so an empty map is created here; extras are never restored from the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.extras = new SparseArray<>();
    }
}
