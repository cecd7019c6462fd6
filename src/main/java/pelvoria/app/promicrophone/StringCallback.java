/*
 * Package-private callback that receives a single string result.
 */
package pelvoria.app.promicrophone;

interface StringCallback {
    public void onResult(String result);
}
