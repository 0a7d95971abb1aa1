/*
 * Periods for MM_BillingConfigData.priceBreakdown, which defaults to null.
 */
package com.torverel.billing.config

enum class MM_PriceBreakdown {
    ANNUAL,
    MONTHLY,
    WEEKLY
}
