/*
 * Subclasses only supply the enum constant; parcelling writes its name, and the Parcel constructor
 * reads it back.
 */
package io.prover.common.pages.base;

import android.os.Parcel;

/**
 * A page named by a constant of its type enum, kept in a Parcel by the constant's name.
 */
public abstract class PageBase<E extends Enum<E>> implements IPage<E> {
    public final E type;

    public PageBase(E type) {
        this.type = type;
    }

    protected PageBase(Parcel in, Class<E> typeClass) {
        // Enum.valueOf throws IllegalArgumentException if the name is not a constant of typeClass;
        // a subclass must read its own fields after this, in the order it wrote them.
        this.type = Enum.valueOf(typeClass, in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
