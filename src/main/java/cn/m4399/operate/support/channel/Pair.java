/*
 * An immutable two-value tuple with value equality, which findSigningBlock uses to return the
 * block together with its file offset.
 */
package cn.m4399.operate.support.channel;

/**
 * A simple immutable pair of two values.
 */
class Pair<A, B> {
    /**
     * The final fields mean a pair never changes after construction, though the values it holds
     * may be mutable.
     */
    final A first;
    final B second;

    Pair(A a, B b) {
        this.first = a;
        this.second = b;
    }

    static <A, B> Pair<A, B> of(A a, B b) {
        return new Pair<A, B>(a, b);
    }

    A getFirst() {
        return first;
    }

    B getSecond() {
        return second;
    }

    /**
     * Same 31-based scheme as equals, so equal pairs hash equally; null parts count as 0.
     */
    @Override
    public int hashCode() {
        // Example: Pair.of(null, null) hashes to 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a plain Pair even with
        // equal members.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        // Null-tolerant member comparison: two null firsts match, and null only matches null.
        if (first == null) {
            if (other.first != null) {
                return false;
            }
        } else if (!first.equals(other.first)) {
            return false;
        }
        if (second == null) {
            if (other.second != null) {
                return false;
            }
        } else if (!second.equals(other.second)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Example: Pair.of("a", 5) prints as first = a , second = 5.
        return "first = " + first + " , second = " + second;
    }
}
