/*
 * Callback that receives one boolean holding the new checked state.
 */
package in.dorsanex.effortplus;

public interface OnToggleListener {

    void onToggled(boolean checked);
}
