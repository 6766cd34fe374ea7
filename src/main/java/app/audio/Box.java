/*
 * Immutable record of a region described by a type string and three long values (start, size and
 * body), compared by value over all four fields.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;

public final class Box {
    public final String type;
    public final long start;
    public final long size;
    public final long body;

    public Box(String type, long start, long size, long body) {
        this.type = type;
        this.start = start;
        this.size = size;
        this.body = body;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof Box)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.type, ((Box)other).type)) {
            return false;
        }
        if(this.start != ((Box)other).start) {
            return false;
        }
        if(this.size != ((Box)other).size) {
            return false;
        }
        return this.body == ((Box)other).body;
    }

    @Override
    public final int hashCode() {
        // Combines type, start, size and body in that order with multiplier 31, the same fields
        // equals compares, so equal boxes hash equally; a null type makes this throw.
        return Long.hashCode(this.body) + ((Long.hashCode(this.size) + ((Long.hashCode(this.start) + (this.type.hashCode() * 0x1F)) * 0x1F)) * 0x1F);
    }

    @Override
    public final String toString() {
        return "Box(type=" + this.type + ", start=" + this.start + ", size=" + this.size + ", body=" + this.body + ")";
    }
}
