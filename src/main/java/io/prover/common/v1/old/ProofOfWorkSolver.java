/*
 * Solves a proof of work for a verification reply on an AsyncTask background thread. solve starts
 * a Calculator, which hashes the verification id with SHA-256 and then tries counters 0, 1, 2, …
 * appended to the hex form of that hash until PowAnswerChecker accepts the digest. The winning
 * counter, or -1 if the counter range runs out, becomes a BigInteger and reaches
 * SolveListener.onSolved along with the original reply. cancel stops the task, and under AsyncTask
 * rules the listener is then not called.
 */
package io.prover.common.v1.old;

import android.os.AsyncTask;
import android.util.Log;

import org.bouncycastle.util.BigIntegers;
import io.prover.common.util.ICancellable;
import io.prover.common.util.Util;
import io.prover.common.v1.old.transport.VerificationStartReply;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Proof of work implementation
 *
 */
public class ProofOfWorkSolver implements ICancellable {

    public interface SolveListener {

        /**
         * Callback called when solver finished calculating the proof of work.
         *
         * @param verification verification that was initiated
         * @param answer calculated answer for the pow
         */
        void onSolved(VerificationStartReply verification, BigInteger answer);
    }

    /**
     * Holds only the latest Calculator, since solve replaces it, so cancel reaches only the most
     * recently started search.
     */
    private AsyncTask<VerificationStartReply, Integer, BigInteger> task;

    public ProofOfWorkSolver solve(VerificationStartReply request, SolveListener listener) {
        task = new Calculator(listener).execute(request);

        return this;
    }

    @Override
    public void cancel() {
        // Passing true lets AsyncTask interrupt the worker thread, and findIntAnswer also polls
        // isCancelled after each attempt so its loop exits.
        task.cancel(true);
    }


    static class Calculator extends AsyncTask<VerificationStartReply, Integer, BigInteger> {

        /**
         * Kept so onPostExecute, which runs on the main thread, can hand the same reply back to
         * the listener.
         */
        private VerificationStartReply r;
        private final SolveListener listener;
        /**
         * Nanosecond totals for hashing and for checking, used only to log per-attempt averages.
         */
        private long hashTimeSum = 0;
        private long checkTimeSum = 0;

        public Calculator(SolveListener listener) {
            this.listener = listener;
        }

        @Override
        protected BigInteger doInBackground(VerificationStartReply... verifications) {
            VerificationStartReply r = verifications[0]; this.r = r;
            MessageDigest hasher = null;
            try {
                // Without a SHA-256 provider, null is returned and reaches the listener as the
                // answer.
                hasher = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                Log.e("io.prover.", "doInBackground: ", e);
                return null;
            }

            PowAnswerChecker pow = new PowAnswerChecker(r.powN);

            byte[] vHash = null;
            try {
                // Falls back to the platform default charset if UTF-8 encoding throws.
                vHash = hasher.digest(r.verificationIdString.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ex) {
                Log.e("io.prover.", "doInBackground: ", ex);
                vHash = hasher.digest(r.verificationIdString.getBytes());
            }

            long t1 = System.currentTimeMillis();
            int power_answer = findIntAnswer(hasher, pow, vHash);
            long t2 = System.currentTimeMillis();
            // Skips the averages when the answer is 0, which would divide by zero, or -1.
            if (power_answer > 0) {
                Log.d("io.prover.", String.format("POW(%d) avg1: %.2f avg2: %.2f", r.powN, ((float)hashTimeSum/(float)power_answer), ((float)checkTimeSum/(float)power_answer)));
            }
            Log.d("io.prover.", String.format("POW(%d) took: %d, value: %d;", r.powN, (t2 - t1), power_answer));

            return BigInteger.valueOf(power_answer);
        }

        /**
         * Each attempt hashes the hex text of vHash followed by the decimal digits of i, such as
         * the hex text then "42". digest(iHash, 0, 32) writes into the reused buffer and resets
         * the hasher for the next round.
         */
        private int findIntAnswer(MessageDigest hasher, PowAnswerChecker pow, byte[] vHash) {
            String vHashHex = Util.bytesToHex(vHash);
            byte[] vInHash = vHashHex.getBytes();
            byte[] iHash = new byte[32];

            Log.d("io.prover.", "findIntAnswer: vInHashHexString: " + vHashHex);
            Log.d("io.prover.", "findIntAnswer: checkTo:" + pow.checkBigInt.toString(16));

            long t1, t2;
            for (int i = 0; ; i++) {
                t1 = System.nanoTime();
                hasher.update(vInHash);
                hasher.update(Integer.toString(i).getBytes());

                try {
                    hasher.digest(iHash, 0, 32);
                } catch (Exception ex) {
                    Log.e("io.prover.", "doInBackground: ", ex);
                }
                t2 = System.nanoTime();
                hashTimeSum += t2 - t1;

                if (pow.isGood(iHash)) {
                    t1 = System.nanoTime();
                    checkTimeSum += t1 - t2;
                    return i;
                } else {
                    t1 = System.nanoTime();
                    checkTimeSum += t1 - t2;

                }

                // Stops before i can overflow and once the task is cancelled, which returns -1.
                if (i + 1 >= Integer.MAX_VALUE || isCancelled()) {
                    break;
                }
            }
            return -1;
        }

        /**
         * Hashes the 32-byte unsigned big-endian value verificationHash + k for k = 1, 2, … and
         * returns the first k that passes. It has no cancellation check.
         */
        private BigInteger findBigIntAnswer4Sum(MessageDigest hasher, PowAnswerChecker pow, BigInteger verificationHash) {
            BigInteger iBigHash = BigInteger.ONE;
            byte[] iHash = new byte[32];
            long t1, t2;

            while (true) {
                t1 = System.nanoTime();
                hasher.update(BigIntegers.asUnsignedByteArray(32, verificationHash.add(iBigHash)));

                try {
                    hasher.digest(iHash, 0, 32);
                } catch (Exception ex) {
                    Log.e("io.prover.", "doInBackground: ", ex);
                }
                t2 = System.nanoTime();
                hashTimeSum += t2 - t1;

                if (pow.isGood(iHash)) {
                    t1 = System.nanoTime();
                    checkTimeSum += t1 - t2;
                    return iBigHash;
                } else {
                    t1 = System.nanoTime();
                    checkTimeSum += t1 - t2;
                    iBigHash = iBigHash.add(BigInteger.ONE);
                }
            }
        }

        @Override
        protected void onPostExecute(BigInteger bigInteger) {
            // Runs on the main thread only when the task was not cancelled.
            listener.onSolved(r, bigInteger);
        }
    }

    /**
     * Precomputes masks for testing whether a hash, read as a number, is strictly below
     * 2^(256-powN) - 1, which requires its top powN bits to be zero.
     */
    static class PowAnswerChecker {
        final int powN;
        final int maxBits;
        final int fullzeroBytes;
        final byte checkByte;
        final BigInteger checkBigInt;

        public PowAnswerChecker(int powN) {
            this.powN = powN;
            this.maxBits = 256 - powN;
            // For powN = 10, (10-1)/8 = 1 whole byte must be zero, and checkByte covers the
            // remaining bits.
            fullzeroBytes = (powN - 1) / 8;
            // For powN = 10, 10 % 8 = 2 and (255 >> 2) ^ 255 = 192 = 0xC0, which masks the next
            // byte's top two bits. For powN = 16 the mask is 0, so the BigInteger comparison does
            // the rest.
            checkByte = (byte)((255 >> (powN % 8)) ^ 255);

            byte[] f = new byte[32];
            for (int i = 0; i < 32; i++) {
                f[i] = (byte) 255;
            }
            f[0] = (byte) 127; // exclude negative bigints
            // The array holds 2^255 - 1, so shifting right by powN - 1 gives 2^(256-powN) - 1,
            // which is 2^246 - 1 for powN = 10.
            checkBigInt = new BigInteger(f).shiftRight(powN - 1);
        }

        /**
         * Checks whether the hash, read as a positive number, is below the
         * proof of work target checkBigInt.
         *
         * @param dataSha256hash 32-byte SHA-256 hash
         * @return true if the hash satisfies the proof of work
         */
        boolean isGood(byte[] dataSha256hash) {
            if ((dataSha256hash[0] & 128) != 0) return false; // must be first bit = 0 for positive numbers

            // Here we check for (powN-1)/8 bytes is full of zeros. (Optimized for byte[32] only)
            for (int i = 0; i < fullzeroBytes; i++) {
                // The byte tests are cheap early rejections; the BigInteger comparison below
                // decides the final result.
                if (dataSha256hash[i] != 0) return false;
            }

            // Here we should check for powN%8 bits to be zeros.
            // We can AND the byte with mask to check them:
            // 1000 0000 - for powN%8 = 1
            // 1100 0000 - for powN%8 = 2
            // 1110 0000 - for powN%8 = 3
            // 1111 0000 - for powN%8 = 4
            // Summary:
            // checkByte : (255 >> (powN%8)) ^ 255
            if ((dataSha256hash[fullzeroBytes] & checkByte) != 0) return false;

            // Probably cost of a = new BigInteger(dataSha256hash) is small comparing to SHA-256 computations

            return (new BigInteger(dataSha256hash).compareTo(checkBigInt) < 0);
        }
    }
}
