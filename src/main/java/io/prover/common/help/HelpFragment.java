/*
 * Shows the help texts of the help_pages string array one at a time, under the title and subtitle
 * art of the page the fragment was made with. A position counter starts at 0, and the single
 * button moves it on. On the last text the button reads help_start; pressing it sets
 * "tutorialShown" in the default shared preferences and asks the activity to close the fragment.
 */
package io.prover.common.help;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.prover.common.R;
import io.prover.common.pages.base.PageFragment;

/**
 * The tutorial: its pages one after another. Leaving it from the last page records
 * "tutorialShown" and closes the page.
 */
public class HelpFragment extends PageFragment<IHelpPage<?>> {
    private String[] pages;
    private int position;

    public static HelpFragment newInstance(@NonNull IHelpPage<?> page) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        // Stored under "page", the key that PageFragment.onCreate reads back into page.
        args.putParcelable("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_help, container, false);
        ((ImageView) root.findViewById(R.id.logoTitle)).setImageResource(page.getTitleDrawableId());
        // A subtitle id of 0 leaves the subtitle view as the layout has it.
        if (page.getSubtitleDrawableId() != 0) {
            ((ImageView) root.findViewById(R.id.logoSubtitle)).setImageResource(page.getSubtitleDrawableId());
        }
        pages = getResources().getStringArray(R.array.help_pages);
        TextView text = root.findViewById(R.id.helpText);
        Button next = root.findViewById(R.id.helpNext);
        next.setOnClickListener(v -> {
            // With three texts, presses at positions 0 and 1 move on, and a press at 2 finishes.
            if (position < pages.length - 1) {
                position++;
                show(text, next);
            } else {
                PreferenceManager.getDefaultSharedPreferences(v.getContext()).edit().putBoolean("tutorialShown", true).apply();
                // Without an attached listener the flag is still saved, but nothing closes.
                if (mListener != null) mListener.closeFragment();
            }
        });
        show(text, next);
        return root;
    }

    private void show(TextView text, Button next) {
        text.setText(pages[position]);
        // help_start labels only the last text.
        next.setText(position < pages.length - 1 ? R.string.help_next : R.string.help_start);
    }
}
