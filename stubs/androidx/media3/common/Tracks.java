// Stand-in for androidx.media3.common.Tracks: groups of tracks, their formats and selection state.
package androidx.media3.common;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(ImmutableList.of());

    private final ImmutableList<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = ImmutableList.copyOf(groups);
    }

    /** f: getGroups. */
    public ImmutableList<Group> f() {
        return groups;
    }

    /** j: isTypeSelected(trackType). */
    public boolean j(int trackType) {
        for (Group group : groups) if (group.o() && group.getType() == trackType) return true;
        return false;
    }

    /** Tracks of one type that can be played one at a time. */
    public static final class Group {
        /** c: length. */
        public final int c;
        private final int type;
        private final Format[] formats;
        private final int[] trackSupport;
        private final boolean[] trackSelected;

        public Group(int type, Format[] formats, int[] trackSupport, boolean[] trackSelected) {
            this.c = formats.length;
            this.type = type;
            this.formats = formats.clone();
            this.trackSupport = trackSupport.clone();
            this.trackSelected = trackSelected.clone();
        }

        public int getType() {
            return type;
        }

        /** j: getTrackFormat. */
        public Format j(int trackIndex) {
            return formats[trackIndex];
        }

        /** k: getTrackSupport. */
        public int k(int trackIndex) {
            return trackSupport[trackIndex];
        }

        /** o: isSelected (any track selected). */
        public boolean o() {
            for (boolean selected : trackSelected) if (selected) return true;
            return false;
        }

        /** q: isTrackSelected. */
        public boolean q(int trackIndex) {
            return trackSelected[trackIndex];
        }
    }
}
