package com.dortevex.life.curtain;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page change animation: the page moving left slides as usual; the page on the right stays in
 * place, fading out and shrinking to 0.75 as it leaves.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View page, float position) {
		float scale = 1;
		if (position <= -1 || position >= 1) {
			page.setAlpha(0);
		} else if (position <= 0) {
			page.setAlpha(1);
			page.setTranslationX(0);
		} else {
			page.setAlpha(1 - position);
			page.setTranslationX(page.getWidth() * -position);
			scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
		}
		page.setScaleX(scale);
		page.setScaleY(scale);
	}
}
