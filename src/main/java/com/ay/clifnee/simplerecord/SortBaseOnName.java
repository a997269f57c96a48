/*
 * Compares two records by name with String.compareTo. The order therefore goes by char values, so
 * upper case sorts before lower case, and a null name throws.
 */
package com.ay.clifnee.simplerecord;

import java.util.Comparator;

// Orders records by name.
public class SortBaseOnName implements Comparator<CTRecordInfo> {
    @Override
    public int compare(CTRecordInfo lhs, CTRecordInfo rhs) {
        return lhs.getName().compareTo(rhs.getName());
    }
}
