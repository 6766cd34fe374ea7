/*
 * Immutable value record of eight fields, compared by value. equals checks every field, hashCode
 * combines them with multiplier 31 in declaration order, and toString prints each name with its
 * value. KeyedLambda matches specs by their group.
 */
package app.audio;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class Spec {
    /**
     * bytes and partBytes are compared and hashed as plain longs.
     */
    public final long bytes;
    public final String file;
    public final String group;
    public final String id;
    public final long partBytes;
    public final List<String> parts;
    public final String sha256;
    public final String unzip;

    /**
     * parts is kept as the given list reference, so later changes to that list show up in equals,
     * hashCode and toString.
     */
    public Spec(String id, String group, String file, long bytes, String sha256, List parts, long partBytes, String unzip) {
        this.id = id;
        this.group = group;
        this.file = file;
        this.bytes = bytes;
        this.sha256 = sha256;
        this.parts = parts;
        this.partBytes = partBytes;
        this.unzip = unzip;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof Spec)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.id, ((Spec)other).id)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.group, ((Spec)other).group)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.file, ((Spec)other).file)) {
            return false;
        }
        if(this.bytes != ((Spec)other).bytes) {
            return false;
        }
        if(!Intrinsics.areEqual(this.sha256, ((Spec)other).sha256)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.parts, ((Spec)other).parts)) {
            return false;
        }
        if(this.partBytes != ((Spec)other).partBytes) {
            return false;
        }
        return Intrinsics.areEqual(this.unzip, ((Spec)other).unzip);
    }

    @Override
    public final int hashCode() {
        // id, group, file, sha256 and parts are dereferenced directly, so a null in any of them
        // makes hashCode throw, although equals accepts nulls.
        int hash = (this.parts.hashCode() + (this.sha256.hashCode() + (Long.hashCode(this.bytes) + (this.file.hashCode() + (this.group.hashCode() + this.id.hashCode() * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F;
        int hashWithPartBytes = (Long.hashCode(this.partBytes) + hash) * 0x1F;
        String unzipValue = this.unzip;
        // unzip is the only field treated as possibly null here, contributing 0 to the hash when
        // absent.
        return hashWithPartBytes + (unzipValue == null ? 0 : unzipValue.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Spec(id=");
        builder.append(id);
        builder.append(", group=");
        builder.append(group);
        builder.append(", file=");
        builder.append(file);
        builder.append(", bytes=");
        builder.append(bytes);
        builder.append(", sha256=");
        builder.append(sha256);
        builder.append(", parts=");
        builder.append(parts);
        builder.append(", partBytes=");
        builder.append(partBytes);
        builder.append(", unzip=");
        return builder.append(unzip).append(")").toString();
    }
}
