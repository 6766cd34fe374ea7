/*
 * Holds a chapter title and its list of AudioSettings items in final fields, with equals, hashCode
 * and toString built from both.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.List;

public final class Chapter {
    public final String title;
    public final List<AudioSettings> items;

    /**
     * The given list is stored as is, not copied, so later changes to it show in items and change
     * hashCode.
     */
    public Chapter(String title, ArrayList items) {
        this.title = title;
        this.items = items;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Chapter)) return false;
        Chapter chapter = (Chapter) other;
        if (!Intrinsics.areEqual(this.title, chapter.title)) return false;
        if (!Intrinsics.areEqual(this.items, chapter.items)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // The title hash times 31 plus the items hash, matching the two fields that equals
        // compares.
        return this.title.hashCode() * 31 + this.items.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Chapter(title=");
        sb.append(this.title).append(", items=");
        sb.append(this.items).append(')');
        return sb.toString();
    }
}
