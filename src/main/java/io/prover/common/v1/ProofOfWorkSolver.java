/*
 * Searches for a proof-of-work counter on a background AsyncTask. It hashes the challenge's
 * verification id with SHA-256 and turns that hash into a hex string. It then appends the counters
 * 0, 1, 2 and so on in decimal and hashes again, until PowAnswerChecker accepts a digest with at
 * least powN leading zero bits. The found counter, or -1 when the int range runs out, reaches the
 * SolveListener through onPostExecute, and cancel() stops the loop at its next check.
 */
package io.prover.common.v1;

import android.os.AsyncTask;
import android.util.Log;

import org.bouncycastle.util.BigIntegers;
import io.prover.common.util.ICancellable;
import io.prover.common.util.Util;
import io.prover.common.v1.transport.verification.responce.VerificationStartReply;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ProofOfWorkSolver implements ICancellable {

    /**
     * Set by solve(), and cancel() goes through it, so solve() must run before cancel().
     */
    private AsyncTask<VerificationStartReply, Integer, BigInteger> task;

    public interface SolveListener {
        void onSolved(VerificationStartReply request, BigInteger answer);
    }

    /**
     * Starts one search and returns this for chaining. A second call replaces the stored task, so
     * cancel() then reaches only the newest one. A cancelled task runs onCancelled instead of
     * onPostExecute, so the listener is not called.
     */
    public ProofOfWorkSolver solve(VerificationStartReply request, SolveListener listener) {
        task = new Calculator(listener)
                .execute(request);
        return this;
    }

    /**
     * cancel(true) may also interrupt the worker thread, but the search loop stops through its own
     * isCancelled() check, made once per tried counter.
     */
    @Override
    public void cancel() {
        // stops the solver from iterating the answers
        task.cancel(true);
    }

    /**
     * Checks whether a 256 bit hash has at least powN leading zero bits.
     */
    static class PowAnswerChecker {
        final int maxBits;
        /**
         * Holds 2^(256 - powN) - 1; a digest read as a non-negative integer passes only when it is
         * strictly below this.
         */
        final BigInteger checkBigInt;
        /**
         * Mask of the top n % 8 bits of byte fullzeroBytes: for n = 10, 0xFF >> 2 = 0x3F, and XOR
         * with 0xFF gives 0xC0. When n is a multiple of 8 the mask is 0, and the BigInteger
         * compare decides alone.
         */
        final byte checkByte;
        /**
         * Count of leading bytes that must be wholly zero, (n - 1) / 8: 1 for n = 10, 0 for n = 8.
         */
        final int fullzeroBytes;
        final int powN;

        public PowAnswerChecker(int n) {
            powN = n;
            // how many bits are left for the value of a 256 bit unsigned integer
            maxBits = 256 - n;

            fullzeroBytes = (n - 1) / 8;
            // mask of the leading bits of the partially zeroed byte
            checkByte = (byte) ((0b11111111 >> n % 8) ^ 0xFF);
            byte bytes[] = new byte[32];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) 0xff;
            }
            // 0x7F followed by 31 bytes of 0xFF is 2^255 - 1 as a positive value, and shifting
            // right by n - 1 gives 2^(256 - n) - 1, e.g. 2^246 - 1 for n = 10.
            bytes[0] = 0x7f;
            checkBigInt = new BigInteger(bytes).shiftRight(n - 1);
        }

        /**
         * Takes the 32-byte digest. The byte tests are quick rejects, and the final compare is the
         * deciding test.
         */
        boolean isGood(byte[] bytes) {
            // BigInteger reads the array as two's complement, so a set top bit would make the
            // value negative and let it pass the compare below.
            if ((bytes[0] & 0b10000000) != 0) {
                // the highest order bit must not be set
                return false;
            }

            for (int i = 0; i < fullzeroBytes; i++) {
                if (bytes[i] != 0) {
                    // check if byte from array is zero
                    return false;
                }
            }

            if ((bytes[fullzeroBytes] & checkByte) != 0) {
                // checking an unaligned byte if its leading bits are zeroed
                return false;
            }

            return new BigInteger(bytes).compareTo(checkBigInt) < 0;
        }
    }

    /**
     * Runs doInBackground on a worker thread and onPostExecute on the main thread, so request and
     * the timing sums cross between the two.
     */
    static class Calculator extends AsyncTask<VerificationStartReply, Integer, BigInteger> {

        private final SolveListener listener;
        private VerificationStartReply request;
        /**
         * Nanoseconds spent hashing and checking over all tried counters, used only for the logged
         * averages.
         */
        private long hashTimeSum = 0;
        private long checkTimeSum = 0;


        public Calculator(SolveListener listener) {
            this.listener = listener;
        }

        @Override
        protected BigInteger doInBackground(VerificationStartReply... challenge) {
            // Only the first challenge passed to execute is used.
            request = challenge[0];
            MessageDigest messageDigest;
            try {
                messageDigest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                Log.e("io.prover.", "doInBackground: ", e);
                // Without SHA-256 the result is null, and onPostExecute still hands that null to
                // the listener.
                return null;
            }

            PowAnswerChecker checker = new PowAnswerChecker(request.powN);
            byte[] bytes;
            try {
                bytes = request.verificationIdString.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.e("io.prover.", "doInBackground: ", e);
                // Falls back to the platform default charset.
                bytes = request.verificationIdString.getBytes();
            }

            byte[] initialHash = messageDigest.digest(bytes);
            long timeBeforeCalcBi = System.currentTimeMillis();
            int answer = findIntAnswer(messageDigest, checker, initialHash);
            long timeAfterCalcBi = System.currentTimeMillis();
            // Averages are logged only for a positive answer, since 0 would divide by zero and -1
            // means no solution.
            if (answer > 0) {
                float avg1 = (float) hashTimeSum / (float) answer;
                float avg2 = (float) checkTimeSum / (float) answer;
                Log.d("io.prover.", String.format("POW(%d) avg1: %.2f avg2: %.2f", request.powN, avg1, avg2));
            }

            Log.d("io.prover.", String.format("POW(%d) took: %d, value: %d;", request.powN, (timeAfterCalcBi - timeBeforeCalcBi), answer));
            // A -1 result is also wrapped in a BigInteger, so the listener has to check the sign.
            return BigInteger.valueOf(answer);
        }

        /**
         * Returns the first counter whose digest passes, or -1 when the task is cancelled or
         * counting reaches Integer.MAX_VALUE.
         */
        private int findIntAnswer(MessageDigest messageDigest, PowAnswerChecker checker, byte[] initialHash) {

            String vInHashHexString = Util.bytesToHex(initialHash);
            // The input is the hex text of the first hash, not its raw 32 bytes.
            byte[] vInHashHexBytes = vInHashHexString.getBytes();
            int answer = 0;
            byte[] out = new byte[32];

            Log.d("io.prover.", "findIntAnswer: vInHashHexString: " + vInHashHexString);
            Log.d("io.prover.", "findIntAnswer: checkTo:" + checker.checkBigInt.toString(16));

            while (true) {
                long time0 = System.nanoTime();
                // Each round hashes the hex text followed by the decimal counter, e.g. hex + "42".
                // digest(out, 0, 32) finishes and resets the digest, so the next round starts
                // empty.
                messageDigest.update(vInHashHexBytes);
                messageDigest.update(Integer.toString(answer).getBytes());
                try {
                    messageDigest.digest(out, 0, 32);
                } catch (Exception e) {
                    Log.e("io.prover.", "doInBackground: ", e);
                }
                long time1 = System.nanoTime();
                hashTimeSum += time1 - time0;
                if (checker.isGood(out)) {
                    long time2 = System.nanoTime();
                    checkTimeSum += time2 - time1;
                    return answer;
                }

                long time2 = System.nanoTime();
                checkTimeSum += time2 - time1;
                answer++;

                // Checked after the increment, so Integer.MAX_VALUE itself is never tried.
                if (answer == Integer.MAX_VALUE) {
                    // all int answers are exhausted
                    answer = -1;
                    break;
                }

                if (isCancelled()) {
                    answer = -1;
                    break;
                }
            }
            return answer;
        }

        /**
         * Alternative search that hashes the 32-byte unsigned big-endian form of initialHashBi +
         * answer, counting from 1. It has no cancellation check or upper bound and returns only on
         * a hit.
         */
        private BigInteger findBigIntAnswer4Sum(MessageDigest messageDigest, PowAnswerChecker checker, BigInteger initialHashBi) {
            BigInteger answer = BigInteger.ONE;
            byte[] out = new byte[32];

            while (true) {
                long time0 = System.nanoTime();
                BigInteger currentInput = initialHashBi.add(answer);
                byte[] inBytes = BigIntegers.asUnsignedByteArray(32, currentInput);
                messageDigest.update(inBytes);
                try {
                    messageDigest.digest(out, 0, 32);
                } catch (Exception e) {
                    Log.e("io.prover.", "doInBackground: ", e);
                }
                long time1 = System.nanoTime();
                hashTimeSum += time1 - time0;
                if (checker.isGood(out)) {
                    long time2 = System.nanoTime();
                    checkTimeSum += time2 - time1;
                    return answer;
                }

                long time2 = System.nanoTime();
                checkTimeSum += time2 - time1;
                answer = answer.add(BigInteger.ONE);
            }
        }

        /**
         * Runs on the main thread and passes on the request read in doInBackground.
         */
        @Override
        protected void onPostExecute(BigInteger answer) {
            listener.onSolved(request, answer);
        }
    }
}
