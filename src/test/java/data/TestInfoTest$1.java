package data;

import java.util.Comparator;

/** Compares test events by time. Used for sorting a list of test events. */
final class TestInfoTest$1 implements Comparator<TestEvent>  {
    /**
     * Held for the enclosing test and not read by compare.
     */
    final TestInfoTest outer;

    TestInfoTest$1(TestInfoTest test) {
        outer = test;
    }

    public int compare(TestEvent e1, TestEvent e2) {
        // The time difference is cast to int, so gaps beyond the int range give the wrong sign.
        return (int)(e1.getTime() - e2.getTime());
    }
}
