/*
 * Growable list of ints in an array that starts at 8 slots and doubles when full; every method
 * locks the instance.
 */
package app.gl;

public class IntStack {
    private int[] values = new int[8];
    private int size = 0;

    public synchronized void push(int value) {
        if (values.length == size) {
            int[] temp = new int[size + size];
            System.arraycopy(values, 0, temp, 0, size);
            values = temp;
        }
        values[size++] = value;
    }

    public synchronized void clear() {
        size = 0;
        if (values.length != 8) {
            values = new int[8];
        }
    }

    /**
     * Hands back the backing array itself; only the first getSize() entries hold pushed values.
     */
    public synchronized int[] getValues() {
        return values;
    }

    public synchronized int getSize() {
        return size;
    }
}
