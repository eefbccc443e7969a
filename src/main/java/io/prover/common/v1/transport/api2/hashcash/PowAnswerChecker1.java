/*
 * Accepts a hash only when its leading difficulty bits are all zero.
 */
package io.prover.common.v1.transport.api2.hashcash;

class PowAnswerChecker1 implements IPowAnswerChecker {
    private final int fullZeroBytes;
    private final byte checkByte;

    PowAnswerChecker1(int difficulty){
        this.fullZeroBytes = difficulty / 8;

        // ~(255 >> (difficulty % 8))
        this.checkByte = (byte) ((255 >> (difficulty % 8)) ^ 0xFF);
    }

    @Override
    public boolean isGood(byte[] hashBytes) {
        // The partial byte is checked first. hashBytes must be longer than fullZeroBytes, which
        // means a difficulty of at most 159 for a 20-byte SHA-1 hash.
        if((hashBytes[fullZeroBytes] & checkByte) != 0){
            return false;
        }

        for(int i = 0; i < fullZeroBytes; i ++){
            if(hashBytes[i] != 0){
                return false;
            }
        }

        return true;
    }
}
