/*
 * Step numbers for order tasks. DONE is Integer.MAX_VALUE, which puts it above every working step.
 */
package io.prover.common.v1.transport.api2.task.order;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface OrderStep {
    int NONE = 0;
    int SEND_REQUEST = 1;
    int WAIT_FOR_RESULT = 2;
    int DONE = Integer.MAX_VALUE;
}
