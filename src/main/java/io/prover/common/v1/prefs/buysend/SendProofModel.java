/*
 * Holds the state of a token send form, checks the amount and address, and pushes the results into
 * SendProofViewHolder before asking ProverTransport to transfer. The constructor starts balance
 * observation and a fee request. The cached balance and fee info then drive setPercent,
 * updateAmount and setAmount, and isAllOk decides the send button state. While the fee info is
 * still missing, isAllOk and doSend request it again and report not ready, so sending needs a
 * later retry. Network failures for the fee and the transfer end in a short toast.
 */
package io.prover.common.v1.prefs.buysend;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.R;
import io.prover.common.v1.transport.api2.ErrorHelper;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.model.Coins;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.IWithdrawTokensFeeInfo;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.bouncycastle.jcajce.provider.digest.Keccak;
import org.bouncycastle.util.encoders.Base32;
import org.bouncycastle.util.encoders.DecoderException;

public class SendProofModel implements LifecycleObserver {
    final private Context context;
    final private SendProofViewHolder viewHolder;
    String address;
    String message;
    Coins amount;
    /**
     * Null until the first fee reply succeeds. Nothing here clears it, so updateFee sends no more
     * requests after one success.
     */
    private IWithdrawTokensFeeInfo feeReply;
    /**
     * Latest value from the transport's balance LiveData; null until the first update is
     * delivered.
     */
    private IBalance balance;
    private final INetworkRequestListener<IWithdrawTokensReply> sendMoneyNetworkListener = new INetworkRequestListener.Builder<IWithdrawTokensReply>()
            .done(this::onDoneSendMoney)
            .error(this::onErrorSendMoney)
            .build();

    private final INetworkRequestListener<IWithdrawTokensFeeInfo> feeListener = new INetworkRequestListener.Builder<IWithdrawTokensFeeInfo>()
            .done((networkRequest, reply) -> {
                feeReply = reply;
            })
            .error(this::onErrorGetFee)
            .build();

    public SendProofModel(Context context, LifecycleOwner lifecycleOwner, SendProofViewHolder svh) {
        this.context = context;
        this.viewHolder = svh;
        lifecycleOwner.getLifecycle().addObserver(this);
        ProverTransport.getInstance(context).balance.observe(lifecycleOwner, this::onBalanceUpdate);

        // preload current fee
        updateFee();
    }

    private void onErrorGetFee(NetworkRequest networkRequest, Exception exception) {
        Toast.makeText(context, ErrorHelper.getErrorMessage(exception, context), Toast.LENGTH_SHORT).show();
    }

    private void onBalanceUpdate(IBalance balance) {
        this.balance = balance;
    }

    private void updateFee() {
        if (feeReply == null) {
            ProverTransport.getInstance(context).getTransferFee(feeListener);
        }
    }

    /**
     * Takes a share of the balance with integer arithmetic, rounding down: 50% of 1,234,567 units
     * gives 617,283. A value of 100 skips the math and passes the whole balance. The call does
     * nothing until a balance has arrived.
     */
    void setPercent(int percent) {
        if (balance != null) {
            if (percent == 100) {
                updateAmount(balance.getCoins());
            } else {
                Coins denominatedAmount = new Coins(
                        balance.getCoins().amount.multiply(BigInteger.valueOf(percent))
                                .divide(BigInteger.valueOf(100L)),
                        balance.getCoins().divDigits);
                updateAmount(denominatedAmount);
            }
        }
    }

    void updateAmount(Coins amount) {
        if (feeReply != null && balance != null) {
            // When amount plus fee exceeds the balance and the amount is larger than the fee, the
            // amount becomes balance minus fee: balance 1,000, fee 10 and a requested 1,000 give
            // 990. An amount no larger than the fee is left as it is.
            if(amount.amount.add(feeReply.getFee()).compareTo(balance.getCoins().amount) > 0) {
                if(amount.amount.compareTo(feeReply.getFee()) > 0) {
                    BigInteger adjustedAmount = balance.getCoins().amount.subtract(feeReply.getFee());
                    amount = new Coins(adjustedAmount, amount.divDigits);
                }
            }
        }

        // A balance below the fee makes the adjusted amount negative, for example balance 5, fee
        // 10 and amount 20 give -5; that is clamped to Coins.ZERO.
        if (amount.amount.doubleValue() < 0d) {
            amount = Coins.ZERO;
        }

        viewHolder.setAmount(amount);
    }


    private void onDoneSendMoney(NetworkRequest networkRequest, IWithdrawTokensReply withdrawTokensReply) {
        // The sent value is the drop in balance reported by the reply, so it covers everything the
        // transfer deducted. It is shown with 6 decimal digits, and a balance refresh is then
        // requested.
        BigInteger amount = withdrawTokensReply.getBalanceBefore().subtract(withdrawTokensReply.getBalanceAfter());
        viewHolder.setSent(new Coins(amount, 6));
        ProverTransport.getInstance(context).balance.update(true);
    }

    private void onErrorSendMoney(NetworkRequest networkRequest, Exception exception) {
        Toast.makeText(context, ErrorHelper.getErrorMessage(exception, context), Toast.LENGTH_SHORT).show();
    }

    /**
     * A null amount only clears the stored value and leaves the view as it is. Otherwise the view
     * refreshes when output is true or the amount changed. The minimum-amount check runs only with
     * output and returns early after showing its error. A not-enough-funds error still lets the
     * send button refresh, and the button state comes from isAllOk, which does not check the
     * balance.
     */
    void setAmount(@Nullable Coins amount, boolean output) {
        if (amount == null) {
            this.amount = null;
        } else if (output || !amount.equals(this.amount)) {
            this.amount = amount;
            Resources resources = context.getResources();

            if (feeReply != null && amount.amount.compareTo(feeReply.getMinAmount()) < 0 && output) {
                Locale locale = resources.getConfiguration().locale;
                String minAmountFormatted = new Coins(feeReply.getMinAmount(), 6).toDecimalString(locale);
                viewHolder.setAmountError(resources.getString(R.string.min_transfer_ammouns_is_s_pf, minAmountFormatted));
                return;
            }

            if (feeReply != null) {
                viewHolder.setFee(new Coins(feeReply.getFee(), 6));
            }

            if (feeReply != null && balance != null) {
                if(amount.amount.add(feeReply.getFee()).compareTo(balance.getCoins().amount) > 0) {
                    viewHolder.setAmountError(resources.getString(R.string.not_enough_funds));
                }
            }

            viewHolder.fillSendButton(amount, isAllOk());
        }
    }


    /**
     * Checks, in order, the fee info, the amount, the minimum amount and then the address. A
     * missing fee also starts a fee request.
     */
    boolean isAllOk() {
        if (feeReply == null) {
            updateFee();
            return false;
        }

        if (amount == null) {
            return false;
        }

        if (amount.amount.compareTo(feeReply.getMinAmount()) < 0) {
            return false;
        }

        return isValidAddress();
    }

    void setMessage(String message) {
        this.message = message;
    }

    /**
     * address must not be null, since equals is called on it. The button state refreshes when the
     * value changed or output is set. Errors are shown only with output, with a separate message
     * for an empty address and an invalid one.
     */
    void setAddress(String address, boolean output) {
        if (!address.equals(this.address) || output) {
            this.address = address;
            viewHolder.fillSendButton(amount, isAllOk());
        }

        if (output && !isValidAddress()) {
            if (address.length() == 0) {
                viewHolder.setAddressError(context.getString(R.string.address_is_required));
            } else {
                viewHolder.setAddressError(context.getString(R.string.address_is_not_valid));
            }
        }
    }

    boolean isValidAddress() {
        if (address == null) {
            return false;
        }

        return isValidNemAddress();
    }

    public boolean isValidNemAddress() {
        if (address == null) return false;
        // Upper-casing and removing dashes accepts the dashed display form. 40 Base32 characters
        // decode to exactly 25 bytes, 21 of payload and 4 of checksum, which keeps the later
        // copies within range.
        String normalized = address.toUpperCase().replaceAll("-", "");
        if (normalized.length() != 40) return false;
        byte[] decoded;
        try {
            decoded = Base32.decode(normalized);
        } catch (IllegalArgumentException | DecoderException e) {
            return false;
        }
        // the last 4 bytes are a checksum: the first 4 bytes of the Keccak-256 hash of the first 21 bytes
        MessageDigest keccak = new Keccak.Digest256();
        keccak.reset();
        keccak.update(decoded, 0, 21);
        byte[] digest = keccak.digest();

        byte[] checksum = Arrays.copyOfRange(digest, 0, 4);
        byte[] checksumFromAddress = Arrays.copyOfRange(decoded, 21, 25);

        return Arrays.equals(checksumFromAddress, checksum);
    }

    /**
     * Needs the fee info first; without it a request is sent and this call does nothing, so the
     * user must press again. A missing or zero amount, or an empty address, ends the call
     * silently. An empty message shows an alert unless doNotCheck is set.
     */
    void doSend(boolean doNotCheck) {
        if (feeReply == null) {
            updateFee();
            return;
        }
        amount = viewHolder.getAmount(true);
        address = viewHolder.getAddress(true);
        if (amount == null || amount.amount.equals(BigInteger.ZERO) || address.length() == 0) {
            return;
        }

        message = viewHolder.getMessage();
        if (message.length() == 0 && !doNotCheck) {
            viewHolder.showEmptyMessageAlert();
            return;
        }

        ProverTransport.getInstance(context)
                .doMoneyTransfer(address, message, amount.amount, sendMoneyNetworkListener);
    }

    public void verifyWithServer() {
    }
}
