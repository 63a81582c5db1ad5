package app.util2;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
    public final int step;
    public final int end;
    public boolean remaining;
    public int current;

    /**
     * Inclusive range: (1, 5, 2) yields 1, 3, 5. A step of zero takes the descending check.
     */
    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        boolean inRange;
        if (step > 0) {
            inRange = start <= end;
        } else  {
            inRange = start >= end;
        }

        this.remaining = inRange;
        // An empty range starts with current at end and hasNext false.
        this.current = !this.remaining ? end : start;
    }

    @Override
    public boolean hasNext() {
        return this.remaining;
    }

    @Override
    public int nextInt() {
        int value = this.current;
        // The last value is returned when current reaches end or the next step would pass it;
        // remaining is then cleared, so the next call throws.
        if (value == this.end || (this.step > 0 ? (long) value + this.step > this.end : (long) value + this.step < this.end)) {
            if (!this.remaining) {
                throw new NoSuchElementException();
            }

            this.remaining = false;
        } else {
            this.current += this.step;
        }

        return value;
    }
}
