/*
 * Holds a solved proof-of-work. It keeps the question's task and resource together with the answer
 * string that getHashcashString returns, which is the base string plus the found tail.
 */
package io.prover.common.v1.transport.api2.hashcash;

import io.prover.common.v1.transport.api2.verification.responce.HashCashTask;

public class HashCash {

    public HashCash(HashCashQuestion hashCashQuestion, String answer) {
        this.task = hashCashQuestion.getHashCashTask();
        this.resource = hashCashQuestion.getResource();
        this.answer = answer;
    }
    private final HashCashTask task;
    private final String resource;
    private final String answer;

    public String getHashcashString(){
        return answer;
    }

    public String getResource() {
        return resource;
    }
}
