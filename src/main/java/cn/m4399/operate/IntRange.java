package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.Prediction;

import java.util.Arrays;

abstract class IntRange {
    static final int NONE = -1;

    int min;
    int max;

    /**
     * Spaces are removed first. A comma makes a discrete list such as "1,5,3"; otherwise "10-20"
     * becomes a continuous range, and a single "7" gives min = max = 7.
     */
    static IntRange parse(String numbers) {
        numbers = numbers.replace(" ", "");
        return numbers.contains(",") ? new DiscreteRange(numbers.split(","))
                : new ContinuousRange(numbers.split("-"));
    }

    boolean contains2(int n) {
        return n >= min && n <= max;
    }

    /**
     * Whether the given integer is within current specified range or not
     *
     * @param value The number that is being checked.
     */
    abstract boolean matches(int value);

    /**
     * Find an integer equal to or greater than the given value in current range.
     *
     * @param begin Start from, inclusive.
     * @return the first integer that is equal to or greater than the {@code begin} in the
     * specified range.
     */
    abstract int ceiling(int begin);

    /**
     * Find an integer equal to or greater than the given value.
     *
     * @param begin Start from, inclusive.
     * @return the integer found, or {@link #NONE} if {@code begin} is above the range.
     */
    abstract int floor(int begin);

    public static class ContinuousRange extends IntRange {
        /**
         * Only the first and last pieces are read, so "3-5-9" is 3..9; a non-number throws
         * NumberFormatException.
         */
        ContinuousRange(String[] split) {
            min = Integer.parseInt(split[0]);
            max = Integer.parseInt(split[split.length - 1]);
        }

        @Override
        boolean matches(int n) {
            return contains2(n);
        }

        @Override
        int ceiling(int begin) {
            // A value below min is raised to min: with 10-20, ceiling(4) is 10, ceiling(25) is
            // NONE.
            return begin > max ? NONE
                    : Math.max(begin, min);
        }

        @Override
        int floor(int end) {
            // Returns the value itself even below min; only values above max give NONE.
            return end > max ? NONE
                    : end;
        }

        @NonNull
        @Override
        public String toString() {
            return "Continuous{"
                    + "min=" + min
                    + ", max=" + max
                    + "}";
        }
    }

    public static class DiscreteRange extends IntRange {
        private final int[] values;

        DiscreteRange(String[] split) {
            values = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                values[i] = Integer.parseInt(split[i]);
            }
            // Sorted so min and max are the ends and findFirst and findLast walk in ascending and
            // descending order. An empty list would fail here with an index error.
            Arrays.sort(values);
            min = values[0];
            max = values[values.length - 1];
        }

        private int findFirst(Prediction<Integer> predictor) {
            for (int candidate : values) {
                if (predictor.test(candidate)) {
                    return candidate;
                }
            }
            return NONE;
        }

        private int findLast(Prediction<Integer> predictor) {
            // Stops after index 0, since NONE is -1.
            for (int i = values.length - 1; i > NONE; i--) {
                if (predictor.test(values[i])) {
                    return values[i];
                }
            }
            return NONE;
        }

        @Override
        boolean matches(final int value) {
            return findFirst(new Prediction<Integer>() {
                @Override
                public boolean test(Integer target) {
                    // NONE (-1) is also the not-found value, so a list containing -1 cannot report
                    // a match for -1.
                    return value == target;
                }
            }) != NONE;
        }

        @Override
        int ceiling(final int begin) {
            return findFirst(new Prediction<Integer>() {
                @Override
                public boolean test(Integer candidate) {
                    return begin <= candidate;
                }
            });
        }

        @Override
        int floor(final int end) {
            return findLast(new Prediction<Integer>() {
                @Override
                public boolean test(Integer candidate) {
                    // Returns the largest element that is at least end: for [2,5,9], floor(4) is 9
                    // and floor(10) is NONE.
                    return end <= candidate;
                }
            });
        }

        @NonNull
        @Override
        public String toString() {
            return "Discrete{"
                    + "range=" + Arrays.toString(values)
                    + '}';
        }
    }
}
