/*
 * Holds eight lists of int arrays, chosen by a type from 0 to 7, plus a current type, a current
 * index and three public flags. isAllowed consults the LayerInfo's table at the current index only
 * while active is set and locked is not.
 */
import java.util.Vector;

public final class LayerBuffer {

    public boolean paused = false;
    public boolean active = false;
    public boolean locked = false;
    private int currentType;
    private int currentIndex;
    /**
     * A type outside 0 to 7 throws ArrayIndexOutOfBoundsException in every bucket method.
     */
    private Vector[] buckets = new Vector[8];

    public LayerBuffer() {
        buckets[0] = new Vector();
        buckets[1] = new Vector();
        buckets[2] = new Vector();
        buckets[3] = new Vector();
        buckets[4] = new Vector();
        buckets[5] = new Vector();
        buckets[6] = new Vector();
        buckets[7] = new Vector();
    }

    public final void setCurrentType(int type) {
        currentType = type;
    }

    public final int getCurrentType() {
        return currentType;
    }

    public final void setCurrentIndex(int idx) {
        currentIndex = idx;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final boolean isAllowed(LayerInfo info) {
        if (active & !locked) {
            return info.allowed[currentIndex];
        }
        return true;
    }

    public final void addEntry(int type, int[] entry) {
        buckets[type].addElement(entry);
    }

    public final int[] getEntry(int type, int index) {
        return (int[]) buckets[type].elementAt(index);
    }

    public final int getBucketSize(int type) {
        return buckets[type].size();
    }

    /**
     * The new Vector holds the same array references, so later additions to the bucket stay out of
     * the copy, but edits inside an entry show in both.
     */
    public final Vector copyBucket(int type) {
        Vector vector = new Vector();
        int size = buckets[type].size();
        for (int j = 0; j < size; j++) {
            vector.addElement(buckets[type].elementAt(j));
        }
        return vector;
    }
}
