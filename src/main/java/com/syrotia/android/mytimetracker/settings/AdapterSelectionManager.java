/*
 * Holds one selection index per item level: 0 for the top level and -1 for the other two. Only
 * package-private getters expose them.
 */
package com.syrotia.android.mytimetracker.settings;

class AdapterSelectionManager {
    private int currentSelectedTop = 0;
    private int currentSelectedSecond = -1;
    private int currentSelectedThird = -1;


    // GETTERS
    int getCurrentSelectedTop() {
        return currentSelectedTop;
    }

    int getCurrentSelectedSecond() {
        return currentSelectedSecond;
    }

    int getCurrentSelectedThird() {
        return currentSelectedThird;
    }
}
