/*
 * Turns a normalised touch position into direction bits: in four-way mode one direction along the
 * dominant axis, otherwise up to two directions combined around a central dead zone.
 */
package app.input.controls;

class DpadControl extends TouchControl {
    private final int left;
    private final int right;
    private final int up;
    private final int down;
    private boolean fourWay;

    public DpadControl(int left, int right, int up, int down) {
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
    }

    @Override
    protected int computeValue(float x, float y) {
        // Four-way mode has no dead zone, and ties, including the exact centre, go to the
        // horizontal axis, so (0, 0) gives right.
        if(this.fourWay) {
            // Only the dominant axis produces a direction
            if(Math.abs(x) >= Math.abs(y)) {
                return x >= 0.0F ? right : left;
            } else {
                return y >= 0.0F ? up : down;
            }
        } else {
            int horizontal;
            // Each axis has a dead zone of ±1/3 and the two axes are ORed, so (0.5, 0.5) gives
            // right | up, which is 5 with the masks passed by createControl.
            if(x < -0.5F / 1.5F) {
                horizontal = left;
            } else if(x > 0.5F / 1.5F) {
                horizontal = right;
            } else {
                horizontal = 0;
            }

            int vertical;
            if(y < -0.5F / 1.5F) {
                vertical = down;
            } else if(y > 0.5F / 1.5F) {
                vertical = up;
            } else {
                vertical = 0;
            }

            return horizontal | vertical;
        }
    }

    public final void setFourWay(boolean fourWay) {
        this.fourWay = fourWay;
    }
}
