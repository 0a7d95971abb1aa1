/*
 * Holds the privacy-policy and terms-of-service URLs as compile-time constants that only this
 * module can see.
 */
package com.torverel.billing.util

@Suppress("MemberVisibilityCanBePrivate")
internal object Constants {
    const val PRIVACY_POLICY_URL: String = "https://publisher.example/privacy/"
    const val TERMS_OF_SERVICE_URL: String = "https://publisher.example/terms-of-service/"
}
