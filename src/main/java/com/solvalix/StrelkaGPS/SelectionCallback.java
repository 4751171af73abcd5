/*
 * Callback reporting a chosen id with a control code, or that the selection was cleared.
 */
package com.solvalix.StrelkaGPS;

interface SelectionCallback {

    public void onSelected(int id, int controlCode);

    public void onCleared();
}
