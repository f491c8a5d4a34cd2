/*
 * Visibility transition for API 21 and up whose disappear animator moves ROTATION from 0 to 0, so
 * a leaving view stays unrotated for the transition's duration.
 */
package uk.co.dalnotra.reader.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;

@TargetApi(21)
public final class RotationVisibility extends Visibility {
    @Override
    public final Animator onDisappear(ViewGroup sceneRoot, View view,
            TransitionValues startValues, TransitionValues endValues) {
        return ObjectAnimator.ofFloat(view, View.ROTATION, 0, 0);
    }
}
