/*
 * Prepares a hashcash question from a server task and a resource. It builds the base string once,
 * at construction. The solver then hashes that base string with candidate tails appended.
 */
package io.prover.common.v1.transport.api2.hashcash;

import io.prover.common.v1.transport.api2.verification.responce.HashCashTask;

import org.threeten.bp.Instant;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;

public class HashCashQuestion {
    private final HashCashTask hashCashTask;
    private final String resource;
    private final String baseString;

    public HashCashQuestion(HashCashTask hashCashTask, String resource) {
        this.hashCashTask = hashCashTask;
        this.resource = resource;

        // The date is taken from ten seconds ahead of now in UTC. Within ten seconds of UTC
        // midnight, it is already the next day.
        Instant saltExpires = Instant.ofEpochMilli(System.currentTimeMillis() + 10 * 1000);
        OffsetDateTime offsetDateTime = saltExpires.atOffset(ZoneOffset.UTC);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
        // The layout is "1:<difficulty>:<yyMMdd>:<resource>::<salt>:". For example, difficulty 20,
        // resource "r" and salt "s" give "1:20:<yyMMdd>:r::s:".
        baseString = "1:" + hashCashTask.getDifficulty() + ":" +  offsetDateTime.format(formatter) + ":" + resource + "::" + hashCashTask.getSalt() + ":";
    }

    public HashCashTask getHashCashTask() {
        return hashCashTask;
    }

    public String getBaseString() {
        return baseString;
    }

    public int getDifficulty() {
        return hashCashTask.getDifficulty();
    }

    /**
     * Returns the task's own expiry, not the date embedded in the base string.
     */
    public Instant getSaltExpires() {
        return hashCashTask.getSaltExpires();
    }

    public String getResource() {
        return resource;
    }
}
