/*
 * Stand-in for the absent maker's library class ToStringComparator, written from its callers in
 * this project: orders objects by their string forms.
 */
package com.hp.mwlabs.common.util;

import java.util.Comparator;

public class ToStringComparator implements Comparator {

    public int compare(Object a, Object b) {
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
