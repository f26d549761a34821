/*
 * Contract for producing an Animator that drives a given SparkView's animation.
 */
package com.allaren.hairball.widget.chart.spark;

import android.animation.Animator;

import com.allaren.hairball.widget.chart.SparkView;

public interface SparkAnimation {

    Animator createAnimator(SparkView sparkView);

}
