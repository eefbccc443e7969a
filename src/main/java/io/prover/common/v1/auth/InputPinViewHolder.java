/*
 * Drives a four-slot PIN entry pad. Ten digit buttons append to an int array whose empty slots
 * hold -1, the delete button removes the last entered digit, and the exit button is passed on to
 * the listener. Each slot has a non-clickable checkable image that stays checked while the slot
 * holds a digit. When the fourth slot fills, the array goes to
 * DigitsInputListener.onDoneInputDigits; callers use resetPinInput to start over and setEnabled to
 * lock the pad while work runs.
 */
package io.prover.common.v1.auth;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import io.prover.common.v1.R;
import io.prover.common.view.CheckableImageButton;

import java.util.Arrays;

public class InputPinViewHolder implements View.OnClickListener {
    /**
     * Order matters: onClick treats indices 0 to 9 as the digit of the same value, index 10 as
     * exit and index 11 as delete.
     */
    final private int[] buttonIds = new int[]{
            R.id.button0,
            R.id.button1,
            R.id.button2,
            R.id.button3,
            R.id.button4,
            R.id.button5,
            R.id.button6,
            R.id.button7,
            R.id.button8,
            R.id.button9,
            R.id.buttonExit,
            R.id.buttonDelete
    };

    final private Vibrator vibe;
    final private ViewGroup root;
    final private DigitsInputListener listener;
    /**
     * The listener receives this same array, so a later resetPinInput overwrites it with -1; read
     * the values before resetting.
     */
    private int[] digits = new int[]{-1, -1, -1, -1};
    private CheckableImageButton[] digitImageButtons = new CheckableImageButton[4];
    private View[] buttons = new View[buttonIds.length];

    public InputPinViewHolder(ViewGroup view, DigitsInputListener listener) {
        root = view;
        this.listener = listener;

        digitImageButtons[0] = root.findViewById(R.id.pinDigit1);
        digitImageButtons[1] = root.findViewById(R.id.pinDigit2);
        digitImageButtons[2] = root.findViewById(R.id.pinDigit3);
        digitImageButtons[3] = root.findViewById(R.id.pinDigit4);

        digitImageButtons[0].setClickable(false);
        digitImageButtons[1].setClickable(false);
        digitImageButtons[2].setClickable(false);
        digitImageButtons[3].setClickable(false);

        for (int i = 0; i < buttonIds.length; i++) {
            buttons[i] = root.findViewById(buttonIds[i]);
            buttons[i].setOnClickListener(this);
        }

        vibe = (Vibrator) root.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onClick(View v) {
        // getSystemService can return null, and then the tap gives no vibration.
        if (vibe != null)
            vibe.vibrate(20);
        int id = v.getId();

        for (int i = 0; i < 10; i++) {
            if (id == buttonIds[i]) {
                addDigit(i);
                return;
            }
        }

        if (id == buttonIds[11]) clearDigit();
        else if (id == buttonIds[10])
            listener.onDigitsBackPressed();
    }

    private void addDigit(int digit) {
        // Fills the first -1 slot. For example, with {3, 7, -1, -1}, pressing 5 sets slot 2, and a
        // following 1 sets slot 3 and completes the PIN. Once all four slots are set, the loop
        // finds no free slot and ignores the press.
        for (int i = 0; i < digits.length; i++) {
            CheckableImageButton image = digitImageButtons[i];
            if (digits[i] == -1) {
                digits[i] = digit;
                image.setChecked(true);
                image.setSelected(false);
                if (i == 3)
                    onDonePinInput();
                else
                    digitImageButtons[i + 1].setSelected(false);

                return;
            }
            image.setSelected(false);
        }

    }


    private void clearDigit() {
        // Scans from the end so the most recently entered digit is removed; with no digits
        // entered, the loop only deselects each image.
        for (int i = digits.length - 1; i >= 0; i--) {
            if (digits[i] != -1) {
                digits[i] = -1;
                CheckableImageButton image = digitImageButtons[i];
                image.setChecked(false);
                image.setSelected(false);
                if (i > 0)
                    digitImageButtons[i - 1].setSelected(false);
                return;
            }

            digitImageButtons[i].setSelected(false);
        }
    }

    public void resetPinInput() {
        Arrays.fill(digits, -1);
        for (CheckableImageButton button : digitImageButtons) {
            button.setChecked(false);
            button.setSelected(false);
        }
    }

    private void onDonePinInput() {
        listener.onDoneInputDigits(digits);
    }

    public void setEnabled(boolean isEnabled) {
        for (int i = 0; i < buttons.length; i++)
            buttons[i].setEnabled(isEnabled);
    }

    public interface DigitsInputListener {
        void onDigitsBackPressed();

        void onDoneInputDigits(int[] digits);
    }

}
