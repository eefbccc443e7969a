/*
 * Describes one screen of the authentication flow as a page type plus a subtitle drawable id, and
 * is parcelable so it can travel as the "page" intent extra. The type decides both how the page is
 * reached, either by an intent to an activity or by an external browser view, and which fragment
 * renders it once shown.
 */
package io.prover.common.v1.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import io.prover.common.help.HelpFragment;
import io.prover.common.help.IHelpPage;
import io.prover.common.pages.base.PageBase;
import io.prover.common.v1.R;

public class AuthPage extends PageBase<AuthPageType> implements IAuthPage<AuthPageType>, IHelpPage<AuthPageType> {
    /**
     * Rebuilds pages through the protected parcel constructor, which must read fields in the same
     * order that writeToParcel wrote them.
     */
    public static final Parcelable.Creator<AuthPage> CREATOR = new Parcelable.Creator<AuthPage>() {

        public AuthPage createFromParcel(Parcel source) {
            return new AuthPage(source);
        }

        public AuthPage[] newArray(int size) {
            return new AuthPage[size];
        }
    };
    public final int subtitleDrawableId;

    /**
     * Base state is read first and the subtitle id second, mirroring writeToParcel.
     */
    protected AuthPage(Parcel in) {
        super(in, AuthPageType.class);

        subtitleDrawableId = in.readInt();
    }

    public AuthPage(AuthPageType type, int subtitleDrawableId) {
        super(type);

        this.subtitleDrawableId = subtitleDrawableId;
    }

    /**
     * Copies only the subtitle id from other, so a page can change type while keeping the same
     * subtitle.
     */
    public AuthPage(AuthPageType type, AuthPage other) {
        super(type);

        this.subtitleDrawableId = other.subtitleDrawableId;
    }

    @Override
    public int getTitleDrawableId() {
        // Every auth page has the same title drawable; only the subtitle varies per instance.
        return R.drawable.ic_prover_full;
    }

    @Override
    public int getSubtitleDrawableId() {
        return this.subtitleDrawableId;
    }

    @Override
    public Intent intent(Context context) {
        switch (type) {
            case Splash:
            case Register:
            case Login:
            case AuthForChangePin:
            case PinLogin:
            case Help:
            case CreatePinCode:
                // In-app types get an intent only when the caller is an AuthActivity; any other
                // context, and the ShowMainPage type, yield null.
                if (context instanceof AuthActivity) {
                    Intent intent = new Intent(context, AuthActivity.class);
                    intent.putExtra("page", this);
                    return intent;
                }
                break;

            case ForgotPassword:
                // Forgot-password opens an external web page instead of an in-app screen.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://production.service.example/reset-password"));
                return intent;
        }

        return null;
    }

    /**
     * Same type mapping as intent(Context), but in-app types target the given class with no check
     * on the caller's context.
     */
    public Intent intent(Context context, Class c) {
        switch (type) {
            case Splash:
            case Register:
            case Login:
            case AuthForChangePin:
            case PinLogin:
            case Help:
            case CreatePinCode:
                Intent intent = new Intent(context, c);
                intent.putExtra("page", this);
                return intent;

            case ForgotPassword:
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse("https://production.service.example/reset-password"));
                return viewIntent;
        }

        return null;
    }

    @Override
    public boolean isHomeAsUp() {
        return false;
    }

    @Override
    public Fragment makeFragment() {
        switch (type) {
            case Splash:
                return SplashFragment.newInstance(this);

            case Register:
            case Login:
            case AuthForChangePin:
                return LoginFragment.newInstance(this);

            case PinLogin:
            case CreatePinCode:
                return PinFragment.newInstance(this);

            case Help:
                // Every AuthPage is an IHelpPage, so Help pages show the tutorial.
                return HelpFragment.newInstance((IHelpPage) this);
        }

        // ShowMainPage and ForgotPassword have no fragment here, so asking for one throws.
        throw new RuntimeException("Not implemented for: " + type.name());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(subtitleDrawableId);
    }
}
