/*
 * Single-method callback invoked when the time changes.
 */
package kr.alrazo.app.airpurifier;

public interface TimeTickCallback {
    public void onTimeChanged();
}
