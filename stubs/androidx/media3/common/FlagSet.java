// Stand-in for androidx.media3.common.FlagSet: an ordered set of int flags.
package androidx.media3.common;

import java.util.ArrayList;
import java.util.List;

public final class FlagSet {
    private final List<Integer> flags;

    private FlagSet(List<Integer> flags) {
        this.flags = flags;
    }

    public boolean contains(int flag) {
        return flags.contains(flag);
    }

    public int size() {
        return flags.size();
    }

    public int get(int index) {
        return flags.get(index);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FlagSet && flags.equals(((FlagSet) o).flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }

    public static final class Builder {
        private final List<Integer> flags = new ArrayList<>();

        public Builder add(int flag) {
            if (!flags.contains(flag)) {
                flags.add(flag);
                flags.sort(null);
            }
            return this;
        }

        public Builder remove(int flag) {
            flags.remove((Integer) flag);
            return this;
        }

        /**
         * This build can be called again, and add or remove can still follow it, unlike media3,
         * which throws IllegalStateException for both.
         */
        public FlagSet build() {
            return new FlagSet(new ArrayList<>(flags));
        }
    }
}
