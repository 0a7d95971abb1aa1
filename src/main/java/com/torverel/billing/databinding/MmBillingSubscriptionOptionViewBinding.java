/*
 * Binds the subscription option layout's seven required views to typed fields so callers can reach
 * them without repeated lookups. inflate adds the layout's views to the given parent and then
 * calls bind on that same parent, so the parent becomes the binding's root. bind finds each view
 * in a fixed order. It either builds the binding or throws, naming the first id it could not find.
 */
package com.torverel.billing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torverel.billing.R;

public final class MmBillingSubscriptionOptionViewBinding implements ViewBinding {
  /**
   * Holds the view given to bind; after inflate this is the parent, not a freshly created view.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ConstraintLayout mainContentContainer;

  @NonNull
  public final AppCompatRadioButton radioButton;

  @NonNull
  public final AppCompatTextView textBadge;

  @NonNull
  public final AppCompatTextView textCrossedOutPrice;

  @NonNull
  public final AppCompatTextView textOriginalPrice;

  @NonNull
  public final AppCompatTextView textPrice;

  @NonNull
  public final AppCompatTextView textTitle;

  /**
   * Only bind calls this, after every lookup has succeeded, so no argument reaches it as null.
   */
  private MmBillingSubscriptionOptionViewBinding(@NonNull View rootView,
      @NonNull ConstraintLayout mainContentContainer, @NonNull AppCompatRadioButton radioButton,
      @NonNull AppCompatTextView textBadge, @NonNull AppCompatTextView textCrossedOutPrice,
      @NonNull AppCompatTextView textOriginalPrice, @NonNull AppCompatTextView textPrice,
      @NonNull AppCompatTextView textTitle) {
    this.rootView = rootView;
    this.mainContentContainer = mainContentContainer;
    this.radioButton = radioButton;
    this.textBadge = textBadge;
    this.textCrossedOutPrice = textCrossedOutPrice;
    this.textOriginalPrice = textOriginalPrice;
    this.textPrice = textPrice;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MmBillingSubscriptionOptionViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation is not enforced at run time, so a null parent is rejected here with
    // a message naming the argument.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new views to parent, which is why the lookups below
    // search parent itself.
    inflater.inflate(R.layout.mm_billing_subscription_option_view, parent);
    return bind(parent);
  }

  @NonNull
  public static MmBillingSubscriptionOptionViewBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Each step stores its id before searching, so a break leaves id on the absent view; if
    // text_badge is missing, the first two lookups succeed and the error names text_badge.
    missingId: {
      id = R.id.main_content_container;
      // The generic call casts to the declared type, so a view of another class under this id
      // throws ClassCastException rather than taking the missing-view path.
      ConstraintLayout mainContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContentContainer == null) {
        break missingId;
      }

      id = R.id.radio_button;
      AppCompatRadioButton radioButton = ViewBindings.findChildViewById(rootView, id);
      if (radioButton == null) {
        break missingId;
      }

      id = R.id.text_badge;
      AppCompatTextView textBadge = ViewBindings.findChildViewById(rootView, id);
      if (textBadge == null) {
        break missingId;
      }

      id = R.id.text_crossed_out_price;
      AppCompatTextView textCrossedOutPrice = ViewBindings.findChildViewById(rootView, id);
      if (textCrossedOutPrice == null) {
        break missingId;
      }

      id = R.id.text_original_price;
      AppCompatTextView textOriginalPrice = ViewBindings.findChildViewById(rootView, id);
      if (textOriginalPrice == null) {
        break missingId;
      }

      id = R.id.text_price;
      AppCompatTextView textPrice = ViewBindings.findChildViewById(rootView, id);
      if (textPrice == null) {
        break missingId;
      }

      id = R.id.text_title;
      AppCompatTextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new MmBillingSubscriptionOptionViewBinding(rootView, mainContentContainer,
          radioButton, textBadge, textCrossedOutPrice, textOriginalPrice, textPrice, textTitle);
    }
    // Turns the numeric id into its resource name so the message is readable; only the first
    // missing view is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
