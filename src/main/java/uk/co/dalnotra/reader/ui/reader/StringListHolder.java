/*
 * Wraps a mutable list of strings, created empty by the constructor.
 */
package uk.co.dalnotra.reader.ui.reader;

import java.util.ArrayList;

final class StringListHolder {
    ArrayList<String> items;

    StringListHolder() {
        this.items = new ArrayList();
    }
}
