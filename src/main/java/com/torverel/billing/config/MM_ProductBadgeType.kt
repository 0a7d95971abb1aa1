/*
 * Badge styles for the first product; the config defaults to DISCOUNT_PERCENTAGE.
 */
package com.torverel.billing.config

enum class MM_ProductBadgeType {
    DISCOUNT_PERCENTAGE,
    MOST_POPULAR
}
