/*
 * Renders one purchasable proof pack as a list row and animates the row through the purchase
 * states that BillingController reports. setItem fills the amount and price texts and sorts the
 * item's discount into a DiscountType. It also re-subscribes to the item's purchase-state LiveData
 * when the store id changes. The subscription also opens and closes as the row view attaches to
 * and detaches from the window. onChanged then swaps the icon and background and slides text views
 * in and out by translationY. The click listener, the attach listener and the looping icon
 * callbacks all read the shared item, attached and purchaseState fields.
 */
package io.prover.common.v1.prefs.buysend;

import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import io.prover.common.util.AnimatorList;
import io.prover.common.v1.R;
import io.prover.common.v1.billing.BillingController;
import io.prover.common.v1.billing.PurchaseStateLiveData;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.text.NumberFormat;
import java.util.Currency;

public class BuyProofViewHolder extends RecyclerView.ViewHolder implements Observer<PurchaseStateLiveData.PurchaseState> {
    private final LifecycleOwner lifecycleOwner;
    private final ImageView iconView;
    private final TextView amountView;
    private final TextView oldPriceView;
    private final TextView newPriceView;
    private final TextView messagePendingView;
    private final TextView messageDoneView;

    /**
     * Background taken from the inflated layout, so the None state can put it back after the other
     * states replace it with a plain color.
     */
    private final Drawable originalBgDrawable;

    /**
     * True between window attach and detach. The looping icon callbacks check it, so a sending or
     * pending icon stops restarting once the row leaves the window.
     */
    private boolean attached;
    /**
     * Set in setItem before observation starts, then read by getImageResource and by the None
     * branch of onChanged to pick icons and old-price visibility.
     */
    private @DiscountType int discountType;
    /**
     * Last state rendered. onChanged skips a state equal to it, and detachFromLiveState clears it
     * so the next observe redraws the row in full.
     */
    private PurchaseStateLiveData.PurchaseState purchaseState;
    private BuyProofItem item;
    private final AnimatorList animators = new AnimatorList();

    /**
     * Inflates without attaching to parent, as RecyclerView requires, and passes the listener to
     * the constructor, which wires it to the row's click.
     */
    public static BuyProofViewHolder inflate(ViewGroup parent, LifecycleOwner lifecycleOwner, BuyProofFragment.BuyProofListener buyProofListener) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.v_proof_item, parent, false);
        return new BuyProofViewHolder(view, lifecycleOwner, buyProofListener);
    }

    private BuyProofViewHolder(ViewGroup view, LifecycleOwner lifecycleOwner, BuyProofFragment.BuyProofListener buyProofListener) {
        super(view);
        this.iconView = view.findViewById(R.id.iconView);
        this.amountView = view.findViewById(R.id.buyAmount);
        this.oldPriceView = view.findViewById(R.id.buyOldPrice);
        this.newPriceView = view.findViewById(R.id.buyNewPrice);
        this.messagePendingView = view.findViewById(R.id.messagePending);
        this.messageDoneView = view.findViewById(R.id.messageDone);
        this.lifecycleOwner = lifecycleOwner;
        originalBgDrawable = view.getBackground();

        // ORs strike-through into the existing paint flags, keeping any flags set by the layout,
        // so the pre-discount price shows crossed out.
        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        view.setOnClickListener(v -> {
            // Reads item at click time, so clicks that come before the first setItem do nothing.
            final BuyProofItem theItem = this.item;
            if (theItem != null) {
                buyProofListener.onRequestBuyProof(theItem);
            }
        });
        // Purchase-state observation follows window attachment rather than binding: attaching
        // subscribes for the current item, and detaching unsubscribes and forgets the rendered
        // state.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                attached = true;
                attachToLiveState();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                attached = false;
                detachFromLiveState();
            }
        });
    }

    private void attachToLiveState() {
        // With no item yet nothing is observed; setItem calls this itself later. LiveData hands
        // the latest stored state to a new observer once the owner is active, which is how a
        // re-attached row gets redrawn.
        if (item != null) {
            String itemId = item.getStoreItemId();
            BillingController.INSTANCE.getPurchaseState(itemId)
                    .observe(this.lifecycleOwner, this);
        }
    }

    /**
     * Must run while item still holds the old item, because the observer is removed from the
     * LiveData for that item's store id.
     */
    private void detachFromLiveState() {
        if (item != null) {
            String itemId = item.getStoreItemId();
            BillingController.INSTANCE.getPurchaseState(itemId)
                    .removeObserver(this);
        }
        purchaseState = null;
    }

    /**
     * The texts and discount are refreshed on every call; the subscription only moves when the
     * store item id changes.
     */
    void setItem(BuyProofItem item) {
        double proof = item.getProofAmount();
        String amount = amountView.getResources().getString(R.string.buyProof, proof);
        amountView.setText(amount);
        newPriceView.setText(item.getPrice());
        double discount = item.getDiscount();
        // Currency.getInstance throws IllegalArgumentException for a code it does not know, so the
        // item's currency code must be a valid ISO 4217 code. The formatter uses the default
        // locale with the item's currency.
        Currency currency = Currency.getInstance(item.getPriceCurrencyCode());
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setCurrency(currency);
        // Exact comparisons pick the type: 0.0 gives NONE, exactly 0.25 gives SMALL, and every
        // other value gives LARGE.
        if (discount == 0.0) {
            this.discountType = DiscountType.NONE;
            oldPriceView.setVisibility(View.GONE);
        } else if (discount == 0.25) {
            this.discountType = DiscountType.SMALL;
            oldPriceView.setVisibility(View.VISIBLE);
            // Undoes a 25% cut: 750,000 micros is 0.75, and 0.75 divided by 0.75 gives an old
            // price of 1.00.
            double oldPrice = item.getPriceAmountMicros() / 1_000_000.0d / 0.75;
            oldPriceView.setText(formatter.format(oldPrice));
        } else {
            this.discountType = DiscountType.LARGE;
            oldPriceView.setVisibility(View.VISIBLE);
            // Dividing micros by 500,000 doubles the price in whole units, whatever the discount
            // value is: 1,500,000 micros gives an old price of 3.00.
            double oldPrice = item.getPriceAmountMicros() / 500_000.0d;
            oldPriceView.setText(formatter.format(oldPrice));
        }

        BuyProofItem myItem = this.item;
        // For a new or different store id, the old subscription is dropped before item is replaced
        // and a new one is opened after. purchaseState is cleared so the first state for the new
        // item is drawn even if it equals the old one. For the same id only the item reference
        // changes and the current rendering stays.
        if (myItem == null || !myItem.getStoreItemId().equals(item.getStoreItemId())) {
            this.purchaseState = null;
            detachFromLiveState();
            this.item = item;
            attachToLiveState();
        } else {
            this.item = item;
        }
    }

    @Override
    public void onChanged(PurchaseStateLiveData.PurchaseState purchaseState) {
        // Null values and repeats of the rendered state are ignored, so each branch runs once per
        // real transition.
        if (purchaseState != null && purchaseState != this.purchaseState) {
            this.purchaseState = purchaseState;
            switch (purchaseState) {
                case None: {
                    // Restores the static icon and the layout background and brings the price
                    // texts back, keeping the old price hidden when there is no discount.
                    iconView.setImageResource(getImageResource(purchaseState));
                    itemView.setBackground(originalBgDrawable);

                    oldPriceView.setVisibility(discountType == DiscountType.NONE ?
                            View.GONE : View.VISIBLE);

                    // The animators list collects every translation animator started below. It is
                    // told to cancel them before each new batch so two batches do not move the
                    // same view at once.
                    animators.cancelAllAnimations();
                    hideViews(messagePendingView, messageDoneView);
                    appearViews(oldPriceView, newPriceView, amountView);
                    break;
                }
                case Sending: {
                    // Sending always loads a fresh looping icon, replacing whatever is shown.
                    Drawable newDrawable = loadAnimatableVectorDrawable(getImageResource(purchaseState));
                    startRepeatable(newDrawable);
                    iconView.setImageDrawable(newDrawable);
                    itemView.setBackgroundColor(0x18000000);

                    animators.cancelAllAnimations();
                    hideViews(oldPriceView, newPriceView, amountView, messageDoneView);
                    appearViews(messagePendingView);
                    break;
                }
                case Pending: {
                    // Pending keeps an icon that is already animatable, so a loop started in
                    // Sending carries on without restarting; only a static icon is replaced.
                    if (!(iconView.getDrawable() instanceof Animatable)) {
                        Drawable newDrawable = loadAnimatableVectorDrawable(getImageResource(purchaseState));
                        startRepeatable(newDrawable);
                        iconView.setImageDrawable(newDrawable);
                    }
                    itemView.setBackgroundColor(0x18000000);

                    animators.cancelAllAnimations();
                    hideViews(oldPriceView, newPriceView, amountView, messageDoneView);
                    appearViews(messagePendingView);
                    break;
                }
                case Done: {
                    // Done starts its animation once and registers no restart callback, so it
                    // plays a single time.
                    Drawable newDrawable = loadAnimatableVectorDrawable(getImageResource(purchaseState));
                    if (newDrawable instanceof Animatable) {
                        ((Animatable) newDrawable).start();
                    }
                    iconView.setImageDrawable(newDrawable);
                    itemView.setBackgroundColor(0x00000000);

                    animators.cancelAllAnimations();
                    hideViews(oldPriceView, newPriceView, amountView, messagePendingView);
                    appearViews(messageDoneView);
                    break;
                }
            }
        }
    }

    /**
     * Slides views from one row height below into place over 400 ms. Only views with a nonzero
     * translationY move, so views already in place stay still. Before layout the height is 0 and
     * 80 dp is used instead, for example 160 px at density 2.
     */
    private void appearViews(View... views) {
        int height = itemView.getHeight();
        if (height == 0) {
            height = (int) (itemView.getResources().getDisplayMetrics().density * 80.0f);
        }
        for(View view : views) {
            if (view.getTranslationY() != 0) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY",
                        height, 0);
                animator.setDuration(400);
                animators.add(animator);
                animator.start();
            }
        }
    }

    /**
     * Moves views one row height upward out of their slot. A view that is not VISIBLE is placed
     * there at once and made VISIBLE, so a GONE view can take part in later slides. A visible view
     * animates from its current offset over 400 ms unless it is already at the target.
     */
    private void hideViews(View... views) {
        // The height is negated so the target lies above the slot. The zero check still works
        // because -0 is 0, and it falls back to -80 dp.
        int height = - itemView.getHeight();
        if (height == 0) {
            height = -(int) (itemView.getResources().getDisplayMetrics().density * 80.0f);
        }
        for(View view : views) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setTranslationY(height);
                view.setVisibility(View.VISIBLE);
            } else if (view.getTranslationY() != height) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY",
                        view.getTranslationY(), height);
                animator.setDuration(400);
                animators.add(animator);
                animator.start();
            }
        }
    }

    /**
     * Tries AppCompatResources first. If that throws for any reason, the drawable is built as an
     * AnimatedVectorDrawableCompat from the same resource.
     */
    private Drawable loadAnimatableVectorDrawable(int resourceId) {
        try {
            return AppCompatResources.getDrawable(itemView.getContext(), resourceId);
        } catch (Exception e) {
            return AnimatedVectorDrawableCompat.create(itemView.getContext(), resourceId);
        }
    }

    /**
     * Starts an animatable drawable and, where it offers an end callback, restarts it after each
     * end while the row is attached and the drawable is still the shown icon. The loop stops once
     * the icon is replaced or the row detaches. The restart is posted to the view's queue instead
     * of being called inside the callback. The platform Animatable2 branch only runs from API 23,
     * where that interface exists.
     */
    private void startRepeatable(Drawable drawable) {
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();

            if (drawable instanceof Animatable2Compat) {
                ((Animatable2Compat) drawable).registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        if (attached && drawable == iconView.getDrawable()) {
                            iconView.post(((Animatable2Compat) drawable)::start);
                        }
                    }
                });

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && drawable instanceof Animatable2) {
                ((Animatable2) drawable).registerAnimationCallback(new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        if (attached && drawable == iconView.getDrawable()) {
                            iconView.post(((Animatable2) drawable)::start);
                        }
                    }
                });
            }
        }
    }

    @DrawableRes
    private int getImageResource(PurchaseStateLiveData.PurchaseState purchaseState) {
        switch (purchaseState) {
            case None: {
                switch (discountType) {
                    case DiscountType.NONE: return R.drawable.ic_buy1;
                    case DiscountType.SMALL: return R.drawable.ic_buy2;
                    case DiscountType.LARGE: return R.drawable.ic_buy3;
                }
            }
            case Sending:
            case Pending: {
                switch (discountType) {
                    case DiscountType.NONE: return R.drawable.ic_buy1_pending;
                    case DiscountType.SMALL: return R.drawable.ic_buy2_pending;
                    case DiscountType.LARGE: return R.drawable.ic_buy3_pending;
                }
            }
            case Done: {
                switch (discountType) {
                    case DiscountType.NONE: return R.drawable.ic_buy1_done;
                    case DiscountType.SMALL: return R.drawable.ic_buy2_done;
                    case DiscountType.LARGE: return R.drawable.ic_buy3_done;
                }
            }
        }
        return R.drawable.ic_buy3;
    }

    /**
     * Source-retained int constants; the annotation lets lint check that discountType receives
     * only these three values.
     */
    @IntDef({DiscountType.NONE, DiscountType.SMALL, DiscountType.LARGE})
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.METHOD, ElementType.PARAMETER})
    public @interface DiscountType {
        int NONE = 0;
        int SMALL = 1;
        int LARGE = 2;
    }
}
