/*
 * Public callback interface with one no-argument, no-result method.
 */
package pelvoria.app.promicrophone;

public interface ActionCallback {
    public void onAction();
}
