/*
 * Supplies a NullableFunction whose lambda returns its argument unchanged, including null.
 */
package app.functional;

import androidx.annotation.NonNull;

import com.smaato.sdk.core.util.fi.NullableFunction;

public final class Functions<T, R> {

    @NonNull
    public static <T> NullableFunction<T, T> identity() {
        return (data) -> data;
    }
}
