/*
 * Solves a hashcash proof-of-work off the main thread. solve builds a HashCashQuestion and runs a
 * Calculator on a fresh thread. The Calculator hashes the base string with successive base64 tails
 * until PowAnswerChecker1 accepts a digest. A found answer reaches the SolveListener through
 * onPostExecute, and failures are posted to the ErrorListener on the main looper. A main-looper
 * timer cancels each task after five minutes, and cancel() stops the most recently started task.
 */
package io.prover.common.v1.transport.api2.hashcash;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.prover.common.util.ICancellable;
import io.prover.common.v1.transport.api2.verification.responce.HashCashTask;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashCashSolver implements ICancellable {

    private static final String TAG = "io.prover.pow";
    private static final Hash HASH = Hash.SHA1;
    /**
     * Only the latest task is kept here. An earlier task started by a previous solve can no longer
     * be stopped by cancel(), only by its own timeout.
     */
    private Calculator asyncTask;

    public interface SolveListener {
        void onSolved(HashCashQuestion question, HashCash hashCash);
    }

    public interface ErrorListener {
        void onError(Exception e);
    }

    private final SolveListener callback;
    private final ErrorListener errorListener;

    public HashCashSolver(SolveListener callback, ErrorListener errorListener) {
        this.callback = callback;
        this.errorListener = errorListener;
    }

    public HashCashSolver solve(HashCashTask hashCashTask, String resource){
        // Every solve starts a fresh thread at the highest priority.
        OneThreadExecutor solveExecutor = new OneThreadExecutor("HashCashSolver", Thread.MAX_PRIORITY);
        Calculator asyncTask = new Calculator(callback, errorListener);
        this.asyncTask = asyncTask;
        // The question is created here, so its base string reflects the moment solve was called.
        asyncTask.executeOnExecutor(solveExecutor, new HashCashQuestion(hashCashTask, resource));

        // Cancel in 5 minutes
        new Handler(Looper.getMainLooper()).postDelayed(()-> asyncTask.cancel(true), 5 * 60 * 1000);
        return this;
    }

    @Override
    public void cancel() {
        // Reads the field once, so the null check and the cancel act on the same task.
        Calculator task = this.asyncTask;
        if(task!=null){
            task.cancel(true);
        }
    }


    /**
     * doInBackground sets request and counter on the worker thread. onPostExecute and the timing
     * log read them afterwards.
     */
    static class Calculator extends AsyncTask<HashCashQuestion, Integer, HashCash> {

        private final SolveListener listener;
        private final ErrorListener errorListener;
        private HashCashQuestion request;
        /**
         * Counts the tails tried, for the timing log only.
         */
        private long counter = 0;

        Calculator(SolveListener listener, ErrorListener errorListener) {
            this.listener = listener;
            this.errorListener = errorListener;
        }

        @Override
        public HashCash doInBackground(HashCashQuestion... hashCashQuestions) {
            request = hashCashQuestions[0];
            MessageDigest digest;
            try {
                // If SHA-1 is unavailable, the error is posted and null is returned, so
                // onPostExecute reports nothing.
                digest = MessageDigest.getInstance(HASH.name);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "doInBackground: ", e);
                notifyError(e);
                return null;
            }

            PowAnswerChecker1 answerChecker = new PowAnswerChecker1(request.getDifficulty());

            byte[] baseBytes;
            try {
                // Falls back to the platform default charset if the UTF-8 conversion throws.
                baseBytes = request.getBaseString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: ", e);
                baseBytes = request.getBaseString().getBytes();
            }
            Log.d(TAG, "findIntAnswer: base string: " + request.getBaseString());

            long timeStart = System.currentTimeMillis();
            String answer;
            try {
                // Cancellation also ends in RuntimeException from findIntAnswer, so a cancelled or
                // timed-out solve reaches the ErrorListener.
                answer = findIntAnswer(HASH.bits, digest, answerChecker, baseBytes);
            } catch (Exception e) {
                notifyError(e);
                return null;
            }
            long timeEnd = System.currentTimeMillis();

            String powAnswer = this.request.getBaseString() + answer;
            long timeElapsed = (timeEnd - timeStart);
            // counter is at least 1 once an answer is found, so this is a real average in
            // milliseconds per tried tail.
            float timePerAmount = (float) timeElapsed / counter;
            Log.d(TAG, String.format("POW(%d) took: %d, amount: %d; timePerValue: %.5f result: %s", this.request.getDifficulty(), timeElapsed, counter, timePerAmount, powAnswer));

            return new HashCash(request, powAnswer);
        }

        /**
         * Walks HashCashTail over tails of up to 8 base64 characters, reusing one digest buffer of
         * bits / 8 bytes (20 for SHA-1). It returns the first tail whose digest passes the
         * checker. Cancellation, or running out of tails, ends the loop and throws.
         */
        private String findIntAnswer(int bits, MessageDigest messageDigest, IPowAnswerChecker checker, byte[] baseBytes) {
            byte[] hashBytes = new byte[bits / 8];

            HashCashTail tail = new HashCashTail(8);

            while (!isCancelled() && tail.next()) {
                counter++;

                // Each pass hashes the base bytes followed by the first getLength() bytes of the
                // tail.
                updateDigest(messageDigest, baseBytes, tail.getValue(), tail.getLength(), hashBytes);

                if (checker.isGood(hashBytes)) {
                    return tail.toString();
                }
            }

            throw new RuntimeException("HashCash solution not found");
        }

        private void updateDigest(MessageDigest messageDigest, byte[] baseBytes, byte[] value, int length, byte[] hashBytes) {
            messageDigest.update(baseBytes);
            messageDigest.update(value, 0, length);
            try {
                // digest(buf, off, len) writes the hash into hashBytes and resets the
                // MessageDigest for the next tail. A failure here is only logged.
                messageDigest.digest(hashBytes, 0, hashBytes.length);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: ", e);
            }
        }

        @Override
        protected void onPostExecute(HashCash hashCash) {
            // A null result means an error was already posted. AsyncTask does not call
            // onPostExecute for a cancelled task.
            if(hashCash!=null){
                listener.onSolved(request, hashCash);
            }
        }

        private void notifyError(Exception e) {
            // doInBackground runs on the worker thread, so errors are posted to the main looper
            // before the listener is called.
            new Handler(Looper.getMainLooper()).post(()-> errorListener.onError(e));
        }
    }
}
