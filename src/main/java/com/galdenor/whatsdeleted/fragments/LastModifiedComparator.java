/*
 * Comparator for the downloads list, ordering files by modification time.
 */
package com.galdenor.whatsdeleted.fragments;

import java.io.File;
import java.util.Comparator;

// Sorts files newest first by their last-modified time.
final class LastModifiedComparator implements Comparator<File> {
    public static final LastModifiedComparator instance = new LastModifiedComparator();

    LastModifiedComparator() {
    }

    @Override
    public final int compare(File file, File other) {
        // Operands are swapped to sort in descending order: file at 200 and other at 100 give -1,
        // so file comes first.
        long lastModified = other.lastModified();
        long lastModified2 = file.lastModified();
        return lastModified < lastModified2 ? -1 : lastModified == lastModified2 ? 0 : 1;
    }
}
