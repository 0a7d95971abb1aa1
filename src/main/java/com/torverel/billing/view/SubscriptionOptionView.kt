/*
 * A checkable FrameLayout that adds its own layout as children once XML inflation finishes, then
 * fills the bound title, price, badge and strike-through price views through setters. The checked
 * state is kept in a private flag and copied to the radio button (checked) and the content
 * container (selected). Background setters are sent on to the inner container instead. Every
 * setter reads the lazily cached binding, so inflate() must have run first.
 */
package com.torverel.billing.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import com.torverel.billing.R
import com.torverel.billing.databinding.MmBillingSubscriptionOptionViewBinding

/**
 * A checkable view that represents a single subscription option.
 */
class SubscriptionOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Checkable {
    private var _binding: MmBillingSubscriptionOptionViewBinding? = null
    /**
     * Reads _binding on first access and keeps that instance. Access before inflate() fails the !!
     * check and throws NullPointerException; the lazy is then still unset and tries again on the
     * next access.
     */
    private val binding: MmBillingSubscriptionOptionViewBinding by lazy { _binding!! }

    /**
     * The Checkable state is held here; the child views only mirror it.
     */
    private var isChecked: Boolean = false

    override fun setChecked(checked: Boolean) {
        isChecked = checked
        binding.radioButton.isChecked = isChecked
        // Copied to the container as its selected state so that its background drawable can change
        // on state_selected.
        binding.mainContentContainer.isSelected = isChecked
    }

    override fun isChecked(): Boolean = isChecked

    override fun toggle() {
        setChecked(!isChecked)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate()
    }

    fun inflate() {
        // Passing this as the parent adds the layout's views directly to this FrameLayout.
        val inflated = MmBillingSubscriptionOptionViewBinding.inflate(LayoutInflater.from(context), this)
        // The default background goes on the inner container, as the background overrides below
        // also do.
        inflated.mainContentContainer.setBackgroundResource(R.drawable.mm_billing_subscription_option_background)
        _binding = inflated
    }

    // Background calls are forwarded to mainContentContainer instead of this FrameLayout.

    override fun setBackgroundResource(resid: Int) {
        binding.mainContentContainer.setBackgroundResource(resid)
    }

    override fun setBackground(background: Drawable?) {
        binding.mainContentContainer.background = background
    }

    override fun setBackgroundDrawable(background: Drawable?) {
        binding.mainContentContainer.setBackgroundDrawable(background)
    }

    override fun setBackgroundColor(color: Int) {
        binding.mainContentContainer.setBackgroundColor(color)
    }

    fun hideBadge() {
        binding.textBadge.visibility = View.GONE
    }

    fun setBadgeText(badgeText: String) {
        binding.textBadge.text = badgeText
        binding.textBadge.visibility = View.VISIBLE
    }

    fun setOriginalPrice(originalPrice: String) {
        binding.textOriginalPrice.text = originalPrice
        binding.textOriginalPrice.visibility = View.VISIBLE
        adjustTitleMargin()
    }

    fun setCrossedOutPrice(crossedOutPrice: String) {
        binding.textCrossedOutPrice.text = crossedOutPrice
        // OR-ing keeps the existing paint flags and only adds strike-through.
        binding.textCrossedOutPrice.paintFlags = binding.textCrossedOutPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        binding.textCrossedOutPrice.visibility = View.VISIBLE
        adjustTitleMargin()
    }

    fun setTitle(title: String) {
        binding.textTitle.text = title
    }

    fun setPrice(price: String) {
        binding.textPrice.text = price
    }

    @SuppressLint("RestrictedApi")
    fun setRadioButtonColors(
        @ColorInt colorChecked: Int,
        @ColorInt colorUnchecked: Int
    ) {
        // Rows are matched in order: a negative attribute matches views without state_checked, so
        // the unchecked color applies there and the checked color applies otherwise.
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
            ),
            intArrayOf(
                colorUnchecked,
                colorChecked
            )
        )
        // Tint is set through the library's restricted support API, which is why the lint warning
        // is suppressed above.
        binding.radioButton.setSupportButtonTintList(colorStateList)
    }

    fun setStyle(applyStyle: (MmBillingSubscriptionOptionViewBinding) -> Unit) {
        // Hands the raw binding to the caller for free-form styling.
        applyStyle(binding)
    }

    private fun adjustTitleMargin() {
        // The cast throws ClassCastException if the title's layout params do not support margins.
        val layoutParams = binding.textTitle.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.bottomMargin = context.resources.getDimensionPixelSize(R.dimen.mm_billing_option_title_with_crossed_price)
        // Reassigning the params requests a new layout so the changed margin takes effect.
        binding.textTitle.layoutParams = layoutParams
    }
}
