/*
 * Binds the subscription tray layout's twelve required views, including two SubscriptionOptionView
 * instances, to typed fields for the code that drives the tray. inflate attaches the layout's
 * views to the supplied parent and then hands that parent to bind, so the parent is what getRoot
 * returns. bind finds every view in declaration order and builds the binding only if all twelve
 * are present. Otherwise it throws a NullPointerException naming the first absent id. All fields
 * are assigned once in the private constructor and never reassigned.
 */
package com.torverel.billing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torverel.billing.R;
import com.torverel.billing.view.SubscriptionOptionView;

public final class MmBillingSubscriptionTrayViewBinding implements ViewBinding {
  /**
   * Holds whatever view bind received; when created through inflate this is the caller's parent
   * rather than a new view.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatTextView buttonCta;

  @NonNull
  public final LinearLayout containerLinks;

  @NonNull
  public final ConstraintLayout mainContainer;

  /**
   * Typed as SubscriptionOptionView, so the layout must place that class at this id or the cast in
   * bind fails.
   */
  @NonNull
  public final SubscriptionOptionView optionViewFirst;

  @NonNull
  public final SubscriptionOptionView optionViewSecond;

  @NonNull
  public final AppCompatTextView termsAndPrivacyDivider;

  @NonNull
  public final AppCompatTextView textNotNow;

  @NonNull
  public final AppCompatTextView textPriceBelowCta;

  @NonNull
  public final AppCompatTextView textPrivacyPolicy;

  @NonNull
  public final AppCompatTextView textRecurringBilling;

  @NonNull
  public final AppCompatTextView textRestore;

  @NonNull
  public final AppCompatTextView textTermsOfService;

  /**
   * Reached only from bind once all twelve lookups have returned non-null views, so every public
   * field is guaranteed non-null.
   */
  private MmBillingSubscriptionTrayViewBinding(@NonNull View rootView,
      @NonNull AppCompatTextView buttonCta, @NonNull LinearLayout containerLinks,
      @NonNull ConstraintLayout mainContainer, @NonNull SubscriptionOptionView optionViewFirst,
      @NonNull SubscriptionOptionView optionViewSecond,
      @NonNull AppCompatTextView termsAndPrivacyDivider, @NonNull AppCompatTextView textNotNow,
      @NonNull AppCompatTextView textPriceBelowCta, @NonNull AppCompatTextView textPrivacyPolicy,
      @NonNull AppCompatTextView textRecurringBilling, @NonNull AppCompatTextView textRestore,
      @NonNull AppCompatTextView textTermsOfService) {
    this.rootView = rootView;
    this.buttonCta = buttonCta;
    this.containerLinks = containerLinks;
    this.mainContainer = mainContainer;
    this.optionViewFirst = optionViewFirst;
    this.optionViewSecond = optionViewSecond;
    this.termsAndPrivacyDivider = termsAndPrivacyDivider;
    this.textNotNow = textNotNow;
    this.textPriceBelowCta = textPriceBelowCta;
    this.textPrivacyPolicy = textPrivacyPolicy;
    this.textRecurringBilling = textRecurringBilling;
    this.textRestore = textRestore;
    this.textTermsOfService = textTermsOfService;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MmBillingSubscriptionTrayViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Annotations do not stop a null at run time, so this check fails early with a message naming
    // the argument instead of failing inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate adds the views to parent, so bind must search parent, not a
    // separately returned view.
    inflater.inflate(R.layout.mm_billing_subscription_tray_view, parent);
    return bind(parent);
  }

  @NonNull
  public static MmBillingSubscriptionTrayViewBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // id is updated before each lookup, so a break exits with id naming the absent view; if
    // option_view_second is missing, the four earlier lookups succeed and that id is reported,
    // while later views are never searched.
    missingId: {
      id = R.id.button_cta;
      AppCompatTextView buttonCta = ViewBindings.findChildViewById(rootView, id);
      if (buttonCta == null) {
        break missingId;
      }

      id = R.id.container_links;
      LinearLayout containerLinks = ViewBindings.findChildViewById(rootView, id);
      if (containerLinks == null) {
        break missingId;
      }

      id = R.id.main_container;
      ConstraintLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.option_view_first;
      // The generic lookup casts its result to the variable's type, so a different view class
      // under this id throws ClassCastException instead of breaking out.
      SubscriptionOptionView optionViewFirst = ViewBindings.findChildViewById(rootView, id);
      if (optionViewFirst == null) {
        break missingId;
      }

      id = R.id.option_view_second;
      // A layout whose second option is absent fails here even if the first was found; both
      // options are required.
      SubscriptionOptionView optionViewSecond = ViewBindings.findChildViewById(rootView, id);
      if (optionViewSecond == null) {
        break missingId;
      }

      id = R.id.terms_and_privacy_divider;
      AppCompatTextView termsAndPrivacyDivider = ViewBindings.findChildViewById(rootView, id);
      if (termsAndPrivacyDivider == null) {
        break missingId;
      }

      id = R.id.text_not_now;
      AppCompatTextView textNotNow = ViewBindings.findChildViewById(rootView, id);
      if (textNotNow == null) {
        break missingId;
      }

      id = R.id.text_price_below_cta;
      AppCompatTextView textPriceBelowCta = ViewBindings.findChildViewById(rootView, id);
      if (textPriceBelowCta == null) {
        break missingId;
      }

      id = R.id.text_privacy_policy;
      AppCompatTextView textPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (textPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.text_recurring_billing;
      AppCompatTextView textRecurringBilling = ViewBindings.findChildViewById(rootView, id);
      if (textRecurringBilling == null) {
        break missingId;
      }

      id = R.id.text_restore;
      AppCompatTextView textRestore = ViewBindings.findChildViewById(rootView, id);
      if (textRestore == null) {
        break missingId;
      }

      id = R.id.text_terms_of_service;
      AppCompatTextView textTermsOfService = ViewBindings.findChildViewById(rootView, id);
      if (textTermsOfService == null) {
        break missingId;
      }

      // Reached only when every lookup has succeeded; argument order must match the constructor's
      // parameter list, since several neighbours share the AppCompatTextView type and a swap would
      // still compile.
      return new MmBillingSubscriptionTrayViewBinding(rootView, buttonCta, containerLinks,
          mainContainer, optionViewFirst, optionViewSecond, termsAndPrivacyDivider, textNotNow,
          textPriceBelowCta, textPrivacyPolicy, textRecurringBilling, textRestore,
          textTermsOfService);
    }
    // Converts the numeric id to its resource name so the exception text is readable; any other
    // missing views stay unreported until this one is supplied.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
