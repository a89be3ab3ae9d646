package com.xiaomi.music.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SortUtils {
    public static interface SortKey<D, C extends Comparable> {
        C get(D data);
    }

    /**
     * Sorts the list in place by the key each element yields, computing each key only once. A null
     * list or key leaves the list untouched. Arrays.sort on objects is stable, so ascending keeps
     * equal keys in their input order. Descending reverses the whole result, so equal keys come
     * out in reverse input order and null keys come first.
     */
    public static <D, C extends Comparable> void sort(List<D> list, SortKey<D, C> sortKey, boolean asc) {
        if (list == null || sortKey == null) {
            return;
        }

        final int LEN = list.size();

        ComparablePair[] pairs = new ComparablePair[LEN];

        int index = 0;
        for (D data : list) {
            C comparable = sortKey.get(data);
            pairs[index++] = new ComparablePair<D, C>(data, comparable);
        }

        // Null keys sort after every non-null key (see ComparablePair.compareTo).
        Arrays.sort(pairs);

        // All keys are already computed, so the list is cleared and refilled. It must support
        // clear and add.
        list.clear();
        if (asc) {
            for (int i = 0; i < LEN; i++) {
                list.add((D) pairs[i].mData);
            }
        } else {
            for (int i = 0; i < LEN; i++) {
                list.add((D) pairs[LEN - 1 - i].mData);
            }
        }
    }

    /**
     * 传入的数组为{@code null}，或比较器为{@code null}时，排序无效
     *
     * @param a   待排序的数组
     * @param cmp 比较逻辑
     * @param <T> 待排序的数组类型
     */
    public static <T> void insertSort(T[] a, Comparator<? super T> cmp) {
        binaryInsertSort(a, cmp);
    }

    /**
     * 传入的数组为{@code null}，或比较器为{@code null}时，排序无效
     */
    public static <T> void binaryInsertSort(T[] a, Comparator<? super T> cmp) {
        if ((a == null) || (cmp == null)) {
            return;
        }

        for (int i = 1; i < a.length; i++) {
            T t = a[i];
            int low = 0;
            int high = i - 1;
            while (low <= high) {
                // Written as an offset from low so that low + high cannot overflow int.
                int mid = ((high - low) / 2) + low;
                // Equal elements go to the right, so t lands after existing equals and the sort
                // stays stable.
                if (cmp.compare(t, a[mid]) < 0) {
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
            }
            for (int j = i - 1; j >= low; j--) {
                a[j + 1] = a[j];
            }
            a[low] = t;
        }
    }

    /**
     * 传入的数组为{@code null}，或比较器为{@code null}时，排序无效
     */
    public static <T> void directInsertSort(T[] a, Comparator<? super T> cmp) {
        if ((a == null) || (cmp == null)) {
            return;
        }

        for (int i = 1; i < a.length; i++) {
            T t = a[i];
            int j = i - 1;
            // The strict < 0 test stops at an equal element, which keeps this sort stable.
            for (; j >= 0 && cmp.compare(t, a[j]) < 0; j--) {
                a[j + 1] = a[j];
            }
            a[j + 1] = t;
        }
    }

    public static class ComparablePair<D, C extends Comparable> implements Comparable<ComparablePair> {
        /**
         * Creates a new ComparablePair with the provided data and comparable.
         *
         * @param data       Data of type D.
         * @param comparable Comparable object of type C.
         */
        public ComparablePair(D data, C comparable) {
            mData = data;
            mComparable = comparable;
        }

        /**
         * The data of type D.
         */
        public final D mData;
        /**
         * The comparable object of type C.
         */
        public final C mComparable;

        /**
         * Compares this object with the specified object for order.
         * A {@code null} comparable is ordered after any non-null one.
         */
        @Override
        public int compareTo(ComparablePair another) {
            if (mComparable == null) {
                return another.mComparable == null ? 0 : 1;
            }
            if (another.mComparable == null) {
                return -1;
            }
            return mComparable.compareTo(another.mComparable);
        }
    }
}
