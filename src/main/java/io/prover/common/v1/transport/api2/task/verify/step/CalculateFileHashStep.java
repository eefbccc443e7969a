/*
 * Computes the hash of the task's file on a background thread and stores it in the shared
 * VerifyTaskData before reporting the step done. start runs an AsyncTask that delegates to
 * FileHashCalculator. On success onPostExecute, which runs on the main thread, writes the hash and
 * calls notifyDone. On failure the error is posted to the main looper and no done notification
 * follows.
 */
package io.prover.common.v1.transport.api2.task.verify.step;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import io.prover.common.model.IOpenable;
import io.prover.common.util.FileHashCalculator;
import io.prover.common.v1.model.task.TaskStep;
import io.prover.common.v1.transport.api2.task.verify.VerifyFileTask;
import io.prover.common.v1.transport.api2.task.verify.VerifyTaskData;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class CalculateFileHashStep extends TaskStep<VerifyTaskData> {
    private final HashCalculator task;

    public CalculateFileHashStep(VerifyTaskData data, OnStepDoneListener onStepDoneListener, OnStepErrorListener stepErrorListener) {
        super(VerifyFileTask.Step.CALCULATE_FILE_HASH, data, onStepDoneListener, stepErrorListener);
        // The AsyncTask is created once per step, and Android throws IllegalStateException if one
        // AsyncTask instance is executed twice, so start can be called only once.
        task = new HashCalculator(data.getFile());
    }

    @Override
    public void start() {
        task.execute();
    }

    @Override
    public void cancel() {
        task.cancel();
    }

    private class HashCalculator extends AsyncTask<Object, Object, byte[]> {
        private final FileHashCalculator calculator;

        public HashCalculator(IOpenable openable) {
            calculator = new FileHashCalculator(openable);
        }

        void cancel() {
            calculator.cancel();
            // After cancel(true) Android calls onCancelled instead of onPostExecute, so no hash is
            // stored and notifyDone is not called.
            cancel(true);
        }

        @Override
        protected byte[] doInBackground(Object[] params) {
            try {
                return calculator.calculateHash();
            } catch (NoSuchAlgorithmException | IOException e) {
                // doInBackground runs on a worker thread, so the error is posted to the main
                // looper; the null returned next makes onPostExecute skip the done path.
                new Handler(Looper.getMainLooper()).post(() -> notifyError(e));
            }
            return null;
        }

        @Override
        protected void onPostExecute(byte [] hash) {
            // A null hash means the error path already ran.
            if (hash != null) {
                data.setHash(hash);
                notifyDone();
            }
        }
    }
}
