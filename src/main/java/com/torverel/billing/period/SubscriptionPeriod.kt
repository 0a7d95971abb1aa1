/*
 * Maps a product's base-plan renewal to an enum value by asking MM_BillingHelper about yearly,
 * then monthly, then weekly renewal. The first check that passes wins, and the result is null if
 * none pass.
 */
package com.torverel.billing.period

import com.android.billingclient.api.ProductDetails
import com.torverel.billing.MM_BillingHelper

enum class SubscriptionPeriod {
    ANNUAL,
    MONTHLY,
    WEEKLY
}

val ProductDetails.subscriptionPeriod: SubscriptionPeriod?
    get() {
        return when {
            MM_BillingHelper.isBasePlanRenewsYearly(this) -> SubscriptionPeriod.ANNUAL
            MM_BillingHelper.isBasePlanRenewsMonthly(this) -> SubscriptionPeriod.MONTHLY
            MM_BillingHelper.isBasePlanRenewsWeekly(this) -> SubscriptionPeriod.WEEKLY
            else -> null
        }
    }
