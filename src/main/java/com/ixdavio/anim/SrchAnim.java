/*
 * Animates the width of a CardView that sits in a CoordinatorLayout, over 180 ms with an
 * ease-in-out curve. startAnim widens the card to a given total width minus twice its right
 * margin, and reverseAnim takes it back to a width the caller passes. Each frame writes the
 * animated value into the shared layout params cl and reapplies them. The card is re-laid out on
 * every frame.
 */
package com.ixdavio.anim;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.view.animation.AccelerateDecelerateInterpolator;

public class SrchAnim {
    Context mContext;
    public int swidth=0;
    public CardView fake;
    public CoordinatorLayout.LayoutParams cl;

    public SrchAnim(Context context,CardView _fake){
        mContext=context;
        fake=_fake;
    }
    public void startAnim(int _swidth){
        swidth=_swidth;
        cl=(CoordinatorLayout.LayoutParams)fake.getLayoutParams();
        // Example: swidth 1080 and rightMargin 32 give finalwidth 1080 - 64 = 1016.
        int finalwidth=swidth-cl.rightMargin*2;
        // A zero target skips the animation entirely, and so does a zero result after margins.
        if(swidth==0||finalwidth==0){
            return;
        }
        ValueAnimator valueAnimator = ValueAnimator.ofInt(cl.width,finalwidth);
        valueAnimator.setDuration(180);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator ());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int)animation.getAnimatedValue();
                // Changing cl alone does not re-lay out the card. Passing it back through
                // setLayoutParams requests a new layout with the new width.
                cl.width=value;
                fake.setLayoutParams(cl);
            }
        });
        valueAnimator.start();
    }
    /**
     * The start width is read fresh from the card, so calling this mid-way through startAnim
     * continues from the current width. width is not checked for zero.
     */
    public void reverseAnim(int width){
        cl=(CoordinatorLayout.LayoutParams)fake.getLayoutParams();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(cl.width,width);
        valueAnimator.setDuration(180);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator ());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int)animation.getAnimatedValue();
                cl.width=value;
                fake.setLayoutParams(cl);
            }
        });
        valueAnimator.start();
    }
}
