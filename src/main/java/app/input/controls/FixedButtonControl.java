/*
 * Returns its constructor mask at any position, so the whole control acts as one button.
 */
package app.input.controls;

class FixedButtonControl extends TouchControl {
    private int value;

    public FixedButtonControl(int value) {
        this.value = value;
    }

    @Override
    protected int computeValue(float x, float y) {
        return this.value;
    }
}
