/*
 * Captures an installed package's identity for comparison: its name, its version name, a
 * debuggable flag and the set of SHA-512 hashes of its signing certificates. Two instances are
 * equal only when all four match, and hashCode combines the same four fields.
 */
package app.customtabs;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class PackageSignature {
    public final String packageName;
    public final Set<String> signatureHashes;
    public final String versionName;
    public final Boolean debuggable;

    public PackageSignature(PackageInfo packageInfo, boolean debuggable) throws NoSuchAlgorithmException {
        String packageName = packageInfo.packageName;
        String versionName = packageInfo.versionName;
        Set<String> signatureHashes = new HashSet<>();
        for (Signature signature : packageInfo.signatures) {
            String hash;
            try {
                // Flag 10 is Base64.URL_SAFE | Base64.NO_WRAP, so '-' and '_' replace '+' and '/'
                // and no line breaks are added. Padding is kept, so a 64-byte digest becomes 88
                // characters ending in "==".
                hash = Base64.encodeToString(MessageDigest.getInstance("SHA-512").digest(signature.toByteArray()), 10);
            } catch (NoSuchAlgorithmException unused) {
                throw new IllegalStateException("Platform does not support" + ("SHA-512" + " hashing"));
            }
            // Duplicate signatures collapse into one entry because the hashes go into a set.
            signatureHashes.add(hash);
        }
        this.packageName = packageName;
        this.signatureHashes = signatureHashes;
        this.versionName = versionName;
        this.debuggable = debuggable;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof PackageSignature)) {
            return false;
        }

        PackageSignature other = (PackageSignature) obj;

        return this.packageName.equals(other.packageName) &&
                this.versionName.equals(other.versionName) &&
                this.debuggable == other.debuggable &&
                this.signatureHashes.equals(other.signatureHashes);
    }

    @Override
    public final int hashCode() {
        // Each field is folded in by multiplying the running total by 92821 and adding the next
        // hash; int overflow simply wraps.
        int result = this.packageName.hashCode() * 92821;
        result = (this.versionName.hashCode() + result) * 92821;
        result = (this.debuggable ? 1 : 0) + result;

        String hash;
        for (Iterator<String> iter = this.signatureHashes.iterator(); iter.hasNext(); result = 92821 * result + hash.hashCode()) {
            hash = iter.next();
        }

        return result;
    }

    public PackageSignature() {
        // Throwing null raises a NullPointerException, so this constructor never yields an
        // instance.
        throw null;
    }
}
