/*
 * Carries sign-in settings between activities as a Parcelable: the drawable id is written as an
 * int and the main activity class by its name. The Parcel constructor reads them back in that
 * order and loads the class by name. showMainPage is how AuthActivity leaves once the user is
 * signed in.
 */
package io.prover.common.v1.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What an app gives the sign-in screens: its subtitle art and the activity to open once signed
 * in (none: the sign-in screen just closes).
 */
public class AuthActivityPreferences implements Parcelable {
    public static final Creator<AuthActivityPreferences> CREATOR = new Creator<AuthActivityPreferences>() {
        @Override
        public AuthActivityPreferences createFromParcel(Parcel in) {
            return new AuthActivityPreferences(in);
        }

        @Override
        public AuthActivityPreferences[] newArray(int size) {
            return new AuthActivityPreferences[size];
        }
    };

    public final int subtitleDrawableId;
    public final Class<? extends Activity> mainActivityClass;

    public AuthActivityPreferences(int subtitleDrawableId, Class<? extends Activity> mainActivityClass) {
        this.subtitleDrawableId = subtitleDrawableId;
        this.mainActivityClass = mainActivityClass;
    }

    /**
     * Closes the sign-in activity and opens the main activity, if there is one, as a new task.
     */
    void showMainPage(Activity activity) {
        // finish comes first and runs even when there is no main activity to open.
        activity.finish();
        if (mainActivityClass != null) {
            Intent intent = new Intent(activity, mainActivityClass);
            // NEW_TASK with CLEAR_TASK empties the current task, so Back from the main activity
            // does not return to the sign-in pages.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }

    @SuppressWarnings("unchecked")
    protected AuthActivityPreferences(Parcel in) {
        subtitleDrawableId = in.readInt();
        String className = in.readString();
        try {
            // A null name means no main activity; a name the class loader cannot find ends
            // unparceling with IllegalStateException.
            mainActivityClass = className == null ? null : (Class<? extends Activity>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written in the order the Parcel constructor reads them: the int first,
        // then the name.
        dest.writeInt(subtitleDrawableId);
        dest.writeString(mainActivityClass == null ? null : mainActivityClass.getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
