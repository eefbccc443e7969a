/*
 * Debounces edits in a TextInputLayout. Each change clears the error, records the time and
 * schedules a check minPauseTime later. The check calls onInput(false) only if no newer edit
 * arrived in the meantime. Emptying the field reports at once, losing focus reports onInput(true),
 * and gaining focus clears the error.
 */
package io.prover.common.v1.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public class InputTextWatcher implements TextWatcher, View.OnFocusChangeListener {
  private final TextInputLayout textInputLayout;
  final long minPauseTime;
  final OnInputPausedListener listener;
  long latestEventTimestamp;
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Every edit posts another run, and older runs see a newer timestamp and do nothing. Example:
   * with a 500 ms pause and edits at 0 and 300, the run at 500 skips because 300 + 500 > 500, and
   * the run at 800 fires.
   */
  private final Runnable waitRunnable = new Runnable() {
    @Override
    public void run() {
      if(latestEventTimestamp + minPauseTime <= System.currentTimeMillis()) {
        listener.onInput(false);
      }
    }
  };

  public InputTextWatcher(TextInputLayout textInputLayout, long minPauseTime, OnInputPausedListener listener) {
    this.textInputLayout = textInputLayout;
    this.minPauseTime = minPauseTime;
    this.listener = listener;

    // With no EditText in the layout, no listeners are registered and nothing is ever reported.
    EditText editText = textInputLayout.getEditText();
    if(editText != null) {
      editText.addTextChangedListener(this);
      // setOnFocusChangeListener keeps one listener, so this replaces any focus listener already
      // set on the field.
      editText.setOnFocusChangeListener(this);
    }

  }

  public interface OnInputPausedListener {
    void onInput(boolean immediate);
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

  @Override
  public void afterTextChanged(Editable editable) {
    textInputLayout.setErrorEnabled(false);

    latestEventTimestamp = System.currentTimeMillis();
    if(editable.length() == 0)
      listener.onInput(false);
    else
      handler.postDelayed(waitRunnable, minPauseTime);
  }


  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    if(!hasFocus)
      listener.onInput(true);

    if(hasFocus)
      textInputLayout.setErrorEnabled(false);
  }
}
