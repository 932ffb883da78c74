/*
 * Splits one control into two buttons by horizontal position, optionally with a middle band that
 * presses both at once.
 */
package app.input.controls;

class PairedButtonControl extends TouchControl {
    private final int first;
    private final int second;
    private boolean pressBoth;

    public PairedButtonControl(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    protected int computeValue(float x, float y) {
        // With pressBoth, x strictly between -0.2 and 0.2 gives first | second, x at or below -0.2
        // gives only first, and x at or above 0.2 only second.
        if(this.pressBoth) {
            int result;
            // Near the middle both buttons are pressed at once
            if(x < 0.2F) {
                result = this.first;
            } else {
                result = 0;
            }

            if(x > -0.2F) {
                result |= this.second;
            }

            return result;
        } else {
            // In split mode the centre line x = 0 belongs to second.
            return x < 0.0F ? this.first : this.second;
        }
    }

    public void setPressMode(boolean pressBoth) {
        this.pressBoth = pressBoth;
    }
}
