/**
 * A growable list of objects (CLDC's Vector lacks add/get/remove/clear with these names).
 */
public class ObjectList {
    private Object[] items;
    private int count;

    public ObjectList(int capacity) {
        items = new Object[capacity];
    }

    public void add(Object item) {
        if (count == items.length) {
            Object[] bigger = new Object[items.length * 2 + 1];
            System.arraycopy(items, 0, bigger, 0, count);
            items = bigger;
        }
        items[count++] = item;
    }

    public Object get(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return items[index];
    }

    /** Removes the item at index; later items move down one place. */
    public void remove(int index) {
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        items[--count] = null;
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }

    public int size() {
        return count;
    }
}
