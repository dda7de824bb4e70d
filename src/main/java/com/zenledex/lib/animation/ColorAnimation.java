/*
 * Empty subclass of Animation that adds nothing to the inherited animation behavior.
 */
package com.zenledex.lib.animation;

import android.view.animation.Animation;

public class ColorAnimation extends Animation {
}
