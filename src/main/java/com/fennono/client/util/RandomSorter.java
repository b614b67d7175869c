/*
 * Shuffles a copy of a list by swapping each array position with a random index from 0 to
 * length-1.
 */
package com.fennono.client.util;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public abstract class RandomSorter<E> {

    public List<E> randomSort(List<E> originList) {
        int length = originList.size();
        E[] array = newArray(length);
        originList.toArray(array);
        Random rand = null;
        for (int i = 0; i < length; i++) {
            rand = new Random();
            int number = rand.nextInt(length);
            E e = array[i];
            array[i] = array[number];
            array[number] = e;
        }

        return Arrays.asList(array);
    }

    /**
     * Must return an array of at least length elements, because randomSort ignores toArray's
     * return value and relies on the list being copied into this array in place.
     */
    public abstract E[] newArray(int length);
}
