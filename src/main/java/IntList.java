/**
 * Growable int list that stores values at indices 1 to size(), since add pre-increments count and
 * slot 0 stays 0. The array grows by 75 before the next slot would overrun it, and get returns -1
 * above size().
 */
final class IntList {
    private int[] values;

    private int count = 0;

    public IntList() {
        this.values = new int[75];
    }

    public final void add(int value) {
        if (this.values.length <= this.count + 1) {
            int[] temp = new int[this.values.length + 75];
            int i = 0;
            int j = this.values.length;
            while (i < j) {
                temp[i] = this.values[i];
                i++;
            }
            this.values = null;
            this.values = temp;
            System.gc();
        }
        this.values[++this.count] = value;
    }

    public final int get(int index) {
        if (this.count >= index)
            return this.values[index];
        return -1;
    }

    public final int size() {
        return this.count;
    }
}
