/*
 * Callbacks that MySpinner fires when its drop-down is opened or dismissed.
 */
package pelvoria.app.promicrophone;

public interface SpinnerEventsListener {
    public void onSpinnerOpened();
    public void onSpinnerClosed();
}
