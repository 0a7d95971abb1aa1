/*
 * Holds one top-level composable lambda whose empty body emits no UI when invoked.
 */
package androidx.compose.foundation.text

import androidx.compose.runtime.Composable

internal val `composableSingletonBasicText1`: @Composable () -> Unit = 
     { }
