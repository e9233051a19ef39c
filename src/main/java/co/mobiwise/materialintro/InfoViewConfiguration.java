/*
 * Mutable holder that pairs an info view with its animator, target margin and centering flag,
 * exposed only through plain getters and setters that do no validation.
 */
package co.mobiwise.materialintro;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Stores the configuration of one info view.
 */
public class InfoViewConfiguration {

    /**
     * Starts at 0 if never set, and setTargetMargin accepts any int, including negatives.
     */
    private int targetMargin;

    private boolean alignCenter;

    /**
     * Null until setAnimator is called.
     */
    private ObjectAnimator animator;

    /**
     * Null until setInfoView is called.
     */
    private View infoView;

    public ObjectAnimator getAnimator() {
        return animator;
    }

    public View getInfoView() {
        return infoView;
    }

    public int getTargetMargin() {
        return targetMargin;
    }

    public boolean isAlignCenter() {
        return alignCenter;
    }

    public void setAlignCenter(boolean alignCenter) {
        this.alignCenter = alignCenter;
    }

    public void setAnimator(ObjectAnimator animator) {
        this.animator = animator;
    }

    public void setInfoView(View infoView) {
        this.infoView = infoView;
    }

    public void setTargetMargin(int targetMargin) {
        this.targetMargin = targetMargin;
    }
}
