/*
 * Plain holder of a picker's index, offset, four text strings and value range, defaulting to index
 * -1 and range 1 to 100.
 */
package com.solvalix.StrelkaGPS;

class PickerSettings {

    int index;
    int offset;
    String label;
    String title;
    String hint;
    String suffix;
    int minValue;
    int maxValue;

    PickerSettings() {
        index = -1;
        offset = 0;
        label = "";
        title = "";
        hint = "";
        suffix = "";
        minValue = 1;
        maxValue = 100;
    }

}
