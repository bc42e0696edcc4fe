package org.calnolin.printlibrary;

import android.text.TextUtils;

/**
 * Credentials instance contains user credentials: user name and password.
 */
public class Credentials {
    /**
     * Create instance from string of format name:password.
     * @param nameAndPassword string of format name:password
     */
    public Credentials(final String nameAndPassword) {
        final int nPos = nameAndPassword.indexOf(':');
        if (nPos > 0){
            this.userName = nameAndPassword.substring(0, nPos);
            if (nPos < nameAndPassword.length() - 1) {
                this.password = nameAndPassword.substring(nPos + 1);
            } else {
                this.password = "";
            }
        } else {
            this.userName = "";
            this.password = "";
        }
    }

    /**
     * Create instance from string userName and password.
     * @param userName user name string
     * @param password password string
     */
    public Credentials(final String userName, final String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Get user name.
     * @return user name as string
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Get password.
     * @return password as string
     */
    public String getPassword() {
        return password;
    }

    /**
     * Check if credential data set is empty.
     * @return <code>true</code> if user name or password is empty, else <code>false</code>
     */
    public boolean isEmpty() {
         return userName.isEmpty() || password.isEmpty();
    }

    /**
     * Checks equality of user name and password.
     * @param other other object for check
     * @return <code>true</code> if this object equal "other" object, else <code>false</code>
     */
    @SuppressWarnings({"SimplifiableIfStatement", "EqualsReplaceableByObjectsCall"})
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        final Credentials otherCredentials = (Credentials) other;

        if (!TextUtils.equals(userName, otherCredentials.userName)) {
            return false;
        }
        if (!TextUtils.equals(password, otherCredentials.password)) {
            return false;
        }

        return true;
    }

    /**
     * Get hash of object.
     * @return hash object
     */
    @Override
    public int hashCode() {
        int result = 31 + userName.hashCode();
        result = 31 * result + password.hashCode();
        return  result;
    }

    /**
     * String representation of the values in format: name:password.
     * @return returns string
     */
    @Override
    public String toString(){
        if (this.isEmpty()) {
            return "";
        } else {
            return userName + ":" + password;
        }
    }

    // fields
    public final String userName;
    public final String password;
    public final static Credentials EMPTY = new Credentials("", "");
}
