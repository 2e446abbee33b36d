package app.lambada;

/**
 * A pair of ints ordered by rank, then by value; TextNormalizer uses it for text spans (start,
 * end).
 */
final class SortablePair implements Comparable<SortablePair> {
    private final int rank;
    private final int value;

    SortablePair(int rank, int value) {
        this.rank = rank;
        this.value = value;
    }

    int getRank() {
        return rank;
    }

    int getValue() {
        return value;
    }

    @Override
    public int compareTo(SortablePair other) {
        if (rank != other.rank) {
            return Integer.compare(rank, other.rank);
        }
        return Integer.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SortablePair)) return false;
        SortablePair that = (SortablePair) o;
        return rank == that.rank && value == that.value;
    }

    @Override
    public int hashCode() {
        return 31 * rank + value;
    }

    @Override
    public String toString() {
        return "(" + rank + ", " + value + ")";
    }
}
