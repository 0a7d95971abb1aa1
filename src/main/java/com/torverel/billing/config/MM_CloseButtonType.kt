/*
 * Two close-button styles; MM_BillingConfigData defaults to TOP_BUTTON.
 */
package com.torverel.billing.config

enum class MM_CloseButtonType {
    TOP_BUTTON,
    NOT_NOW
}
