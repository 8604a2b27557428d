// Stand-in for com.tiagosantos.enchantedviewpager.EnchantedViewPager (EnchantedViewPager library,
// not served): a ViewPager whose side pages can be drawn smaller and faded.
package com.tiagosantos.enchantedviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class EnchantedViewPager extends ViewPager {

    private boolean scale = false;
    private boolean alpha = true;

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void useScale() {
        scale = true;
        setPageTransformer(false, new EnchantedTransformer());
    }

    public void removeAlpha() {
        alpha = false;
        setPageTransformer(false, new EnchantedTransformer());
    }

    private class EnchantedTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            float offset = Math.min(Math.abs(position), 1f);
            if (scale) {
                page.setScaleX(1f - 0.1f * offset);
                page.setScaleY(1f - 0.1f * offset);
            }
            page.setAlpha(alpha ? 1f - 0.5f * offset : 1f);
        }
    }
}
