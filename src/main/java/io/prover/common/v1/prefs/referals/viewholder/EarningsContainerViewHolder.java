/*
 * Builds a paged earnings card, with one page per interval supplied by EarningsAdapter and a page
 * indicator that follows the pager. The pager callback passes scroll offsets, selections and
 * scroll state straight to the indicator, so the indicator never reads the pager itself. All the
 * wiring happens once in the constructor, and there is no bind method, so the pages come only from
 * the EarningsModel passed in.
 */
package io.prover.common.v1.prefs.referals.viewholder;

import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.rd.PageIndicatorView;

import io.prover.common.v1.R;
import io.prover.common.v1.prefs.referals.EarningsAdapter;
import io.prover.common.v1.prefs.referals.model.Earnings;
import io.prover.common.v1.prefs.referals.model.EarningsModel;
import io.prover.common.view.TypedViewHolder;

public class EarningsContainerViewHolder extends TypedViewHolder {
    public EarningsContainerViewHolder(ViewGroup parent, int viewId, EarningsModel earningsModel) {
        super(parent, R.layout.p_referal_earnings_container, viewId);
        ViewPager2 pager2 = itemView.findViewById(R.id.vpPager);

        PageIndicatorView indicator = itemView.findViewById(R.id.pageIndicatorView);

        // The adapter must be attached before the setCurrentItem call below, because ViewPager2
        // ignores item changes while it has no adapter.
        pager2.setAdapter(new EarningsAdapter(earningsModel));
        pager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Forwarding the fractional offset lets the indicator animate between dots during
                // a drag, instead of jumping only when the page settles.
                indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                indicator.setSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                indicator.onPageScrollStateChanged(state);
            }
        });

        // Starts on the all-time page, not the first. ViewPager2 clamps the index to the last page
        // when there are fewer pages.
        pager2.setCurrentItem(Earnings.Interval.ALL);
    }
}
