/*
 * Holds typed references to the views of the recharge screen layout, so callers can reach them
 * without repeated lookups. A binding comes only from the static factories. Either inflate path
 * builds the layout's view tree and passes its root to bind. bind finds each of the thirty
 * required child views by id and stops at the first one absent; otherwise it calls the private
 * constructor with the root and every view found. All references are final and fixed at creation,
 * so a binding stays tied to the one view tree it was built from.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * Implements ViewBinding so that code taking any binding can ask for its root through getRoot; the
 * public fields are the typed handles the screen's code uses.
 */
public final class ActivityRechargeBinding implements ViewBinding {
  /**
   * Kept private and reachable only through getRoot, which narrows the return type to FrameLayout
   * to match the cast bind applies to its argument.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView btnPay;

  /**
   * cardPackage1 to 3 begin three numbered sets, each with a card, an icon, a left-side layout, a
   * price and an original price; bind requires every member of all three sets.
   */
  @NonNull
  public final CardView cardPackage1;

  @NonNull
  public final CardView cardPackage2;

  @NonNull
  public final CardView cardPackage3;

  /**
   * Several field types differ from what their prefixes suggest: cardPaymentDialog is a
   * LinearLayout, llBalance a CardView, llPaymentMask and llTopNav FrameLayouts. The view with
   * each id in the layout must be of the declared type or a subclass, or bind throws a
   * ClassCastException.
   */
  @NonNull
  public final LinearLayout cardPaymentDialog;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivMainIllustration;

  @NonNull
  public final ImageView ivPackageIcon1;

  @NonNull
  public final ImageView ivPackageIcon2;

  @NonNull
  public final ImageView ivPackageIcon3;

  @NonNull
  public final ImageView ivPointsIcon;

  @NonNull
  public final CardView llBalance;

  @NonNull
  public final LinearLayout llPackageLeft1;

  @NonNull
  public final LinearLayout llPackageLeft2;

  @NonNull
  public final LinearLayout llPackageLeft3;

  @NonNull
  public final LinearLayout llPaymentAlipay;

  @NonNull
  public final FrameLayout llPaymentMask;

  @NonNull
  public final LinearLayout llPaymentWechat;

  @NonNull
  public final FrameLayout llTopNav;

  @NonNull
  public final TextView tvCoinDescription;

  @NonNull
  public final TextView tvOriginalPrice1;

  @NonNull
  public final TextView tvOriginalPrice2;

  @NonNull
  public final TextView tvOriginalPrice3;

  @NonNull
  public final TextView tvPayButton;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvPrice1;

  @NonNull
  public final TextView tvPrice2;

  @NonNull
  public final TextView tvPrice3;

  @NonNull
  public final TextView tvServiceAgreement;

  @NonNull
  public final TextView tvTermsOfUse;

  /**
   * Private, so every instance passes through bind and holds non-null references for all thirty
   * views; the constructor only stores its arguments and checks nothing itself.
   */
  private ActivityRechargeBinding(@NonNull FrameLayout rootView, @NonNull CardView btnPay,
      @NonNull CardView cardPackage1, @NonNull CardView cardPackage2,
      @NonNull CardView cardPackage3, @NonNull LinearLayout cardPaymentDialog,
      @NonNull ImageView ivBack, @NonNull ImageView ivMainIllustration,
      @NonNull ImageView ivPackageIcon1, @NonNull ImageView ivPackageIcon2,
      @NonNull ImageView ivPackageIcon3, @NonNull ImageView ivPointsIcon,
      @NonNull CardView llBalance, @NonNull LinearLayout llPackageLeft1,
      @NonNull LinearLayout llPackageLeft2, @NonNull LinearLayout llPackageLeft3,
      @NonNull LinearLayout llPaymentAlipay, @NonNull FrameLayout llPaymentMask,
      @NonNull LinearLayout llPaymentWechat, @NonNull FrameLayout llTopNav,
      @NonNull TextView tvCoinDescription, @NonNull TextView tvOriginalPrice1,
      @NonNull TextView tvOriginalPrice2, @NonNull TextView tvOriginalPrice3,
      @NonNull TextView tvPayButton, @NonNull TextView tvPoints, @NonNull TextView tvPrice1,
      @NonNull TextView tvPrice2, @NonNull TextView tvPrice3,
      @NonNull TextView tvServiceAgreement, @NonNull TextView tvTermsOfUse) {
    this.rootView = rootView;
    this.btnPay = btnPay;
    this.cardPackage1 = cardPackage1;
    this.cardPackage2 = cardPackage2;
    this.cardPackage3 = cardPackage3;
    this.cardPaymentDialog = cardPaymentDialog;
    this.ivBack = ivBack;
    this.ivMainIllustration = ivMainIllustration;
    this.ivPackageIcon1 = ivPackageIcon1;
    this.ivPackageIcon2 = ivPackageIcon2;
    this.ivPackageIcon3 = ivPackageIcon3;
    this.ivPointsIcon = ivPointsIcon;
    this.llBalance = llBalance;
    this.llPackageLeft1 = llPackageLeft1;
    this.llPackageLeft2 = llPackageLeft2;
    this.llPackageLeft3 = llPackageLeft3;
    this.llPaymentAlipay = llPaymentAlipay;
    this.llPaymentMask = llPaymentMask;
    this.llPaymentWechat = llPaymentWechat;
    this.llTopNav = llTopNav;
    this.tvCoinDescription = tvCoinDescription;
    this.tvOriginalPrice1 = tvOriginalPrice1;
    this.tvOriginalPrice2 = tvOriginalPrice2;
    this.tvOriginalPrice3 = tvOriginalPrice3;
    this.tvPayButton = tvPayButton;
    this.tvPoints = tvPoints;
    this.tvPrice1 = tvPrice1;
    this.tvPrice2 = tvPrice2;
    this.tvPrice3 = tvPrice3;
    this.tvServiceAgreement = tvServiceAgreement;
    this.tvTermsOfUse = tvTermsOfUse;
  }

  /**
   * Returns the same root view bind received, not a copy, so attaching it anywhere uses the very
   * tree the fields point into.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout parameters from the layout file are not resolved
   * against any container and nothing is attached.
   */
  @NonNull
  public static ActivityRechargeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false, so LayoutInflater returns the layout's own root
   * rather than the parent, and bind always receives that root. The parent is still passed so the
   * root gets layout parameters suited to that container.
   */
  @NonNull
  public static ActivityRechargeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_recharge, parent, false);
    // When attachToParent is true, parent must be non-null or this throws a NullPointerException;
    // the root is added after inflation as the parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any already-inflated tree, whether or not it came from the inflate methods, and checks
   * it against this layout's required ids.
   */
  @NonNull
  public static ActivityRechargeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup sits inside this labeled block. A null result breaks out with id still holding
    // the id just tried, so the code after the block knows which view was absent. Checks follow
    // this fixed order; when several views are missing, only the first one in that order is
    // reported, for example btn_pay before card_package_1.
    missingId: {
      id = R.id.btn_pay;
      // findChildViewById searches rootView's descendants for the id and returns null when none
      // matches. Its result is cast to the local's type, so a view of another class throws here
      // instead of yielding null.
      CardView btnPay = ViewBindings.findChildViewById(rootView, id);
      if (btnPay == null) {
        break missingId;
      }

      id = R.id.card_package_1;
      CardView cardPackage1 = ViewBindings.findChildViewById(rootView, id);
      if (cardPackage1 == null) {
        break missingId;
      }

      id = R.id.card_package_2;
      CardView cardPackage2 = ViewBindings.findChildViewById(rootView, id);
      if (cardPackage2 == null) {
        break missingId;
      }

      id = R.id.card_package_3;
      CardView cardPackage3 = ViewBindings.findChildViewById(rootView, id);
      if (cardPackage3 == null) {
        break missingId;
      }

      id = R.id.card_payment_dialog;
      LinearLayout cardPaymentDialog = ViewBindings.findChildViewById(rootView, id);
      if (cardPaymentDialog == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_main_illustration;
      ImageView ivMainIllustration = ViewBindings.findChildViewById(rootView, id);
      if (ivMainIllustration == null) {
        break missingId;
      }

      id = R.id.iv_package_icon_1;
      ImageView ivPackageIcon1 = ViewBindings.findChildViewById(rootView, id);
      if (ivPackageIcon1 == null) {
        break missingId;
      }

      id = R.id.iv_package_icon_2;
      ImageView ivPackageIcon2 = ViewBindings.findChildViewById(rootView, id);
      if (ivPackageIcon2 == null) {
        break missingId;
      }

      id = R.id.iv_package_icon_3;
      ImageView ivPackageIcon3 = ViewBindings.findChildViewById(rootView, id);
      if (ivPackageIcon3 == null) {
        break missingId;
      }

      id = R.id.iv_points_icon;
      ImageView ivPointsIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPointsIcon == null) {
        break missingId;
      }

      id = R.id.ll_balance;
      CardView llBalance = ViewBindings.findChildViewById(rootView, id);
      if (llBalance == null) {
        break missingId;
      }

      id = R.id.ll_package_left_1;
      LinearLayout llPackageLeft1 = ViewBindings.findChildViewById(rootView, id);
      if (llPackageLeft1 == null) {
        break missingId;
      }

      id = R.id.ll_package_left_2;
      LinearLayout llPackageLeft2 = ViewBindings.findChildViewById(rootView, id);
      if (llPackageLeft2 == null) {
        break missingId;
      }

      id = R.id.ll_package_left_3;
      LinearLayout llPackageLeft3 = ViewBindings.findChildViewById(rootView, id);
      if (llPackageLeft3 == null) {
        break missingId;
      }

      id = R.id.ll_payment_alipay;
      LinearLayout llPaymentAlipay = ViewBindings.findChildViewById(rootView, id);
      if (llPaymentAlipay == null) {
        break missingId;
      }

      id = R.id.ll_payment_mask;
      FrameLayout llPaymentMask = ViewBindings.findChildViewById(rootView, id);
      if (llPaymentMask == null) {
        break missingId;
      }

      id = R.id.ll_payment_wechat;
      LinearLayout llPaymentWechat = ViewBindings.findChildViewById(rootView, id);
      if (llPaymentWechat == null) {
        break missingId;
      }

      id = R.id.ll_top_nav;
      FrameLayout llTopNav = ViewBindings.findChildViewById(rootView, id);
      if (llTopNav == null) {
        break missingId;
      }

      id = R.id.tv_coin_description;
      TextView tvCoinDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvCoinDescription == null) {
        break missingId;
      }

      id = R.id.tv_original_price_1;
      TextView tvOriginalPrice1 = ViewBindings.findChildViewById(rootView, id);
      if (tvOriginalPrice1 == null) {
        break missingId;
      }

      id = R.id.tv_original_price_2;
      TextView tvOriginalPrice2 = ViewBindings.findChildViewById(rootView, id);
      if (tvOriginalPrice2 == null) {
        break missingId;
      }

      id = R.id.tv_original_price_3;
      TextView tvOriginalPrice3 = ViewBindings.findChildViewById(rootView, id);
      if (tvOriginalPrice3 == null) {
        break missingId;
      }

      id = R.id.tv_pay_button;
      TextView tvPayButton = ViewBindings.findChildViewById(rootView, id);
      if (tvPayButton == null) {
        break missingId;
      }

      id = R.id.tv_points;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tv_price_1;
      TextView tvPrice1 = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice1 == null) {
        break missingId;
      }

      id = R.id.tv_price_2;
      TextView tvPrice2 = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice2 == null) {
        break missingId;
      }

      id = R.id.tv_price_3;
      TextView tvPrice3 = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice3 == null) {
        break missingId;
      }

      id = R.id.tv_service_agreement;
      TextView tvServiceAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceAgreement == null) {
        break missingId;
      }

      id = R.id.tv_terms_of_use;
      TextView tvTermsOfUse = ViewBindings.findChildViewById(rootView, id);
      if (tvTermsOfUse == null) {
        break missingId;
      }

      // Reached only when all thirty lookups succeeded. The root is cast to FrameLayout last, so a
      // tree with every id present but a different root type fails here with a ClassCastException,
      // not with the missing-view error.
      return new ActivityRechargeBinding((FrameLayout) rootView, btnPay, cardPackage1, cardPackage2,
          cardPackage3, cardPaymentDialog, ivBack, ivMainIllustration, ivPackageIcon1,
          ivPackageIcon2, ivPackageIcon3, ivPointsIcon, llBalance, llPackageLeft1, llPackageLeft2,
          llPackageLeft3, llPaymentAlipay, llPaymentMask, llPaymentWechat, llTopNav,
          tvCoinDescription, tvOriginalPrice1, tvOriginalPrice2, tvOriginalPrice3, tvPayButton,
          tvPoints, tvPrice1, tvPrice2, tvPrice3, tvServiceAgreement, tvTermsOfUse);
    }
    // getResourceName turns the numeric id into its full name of the form package:type/entry, such
    // as one ending in id/btn_pay, so the message names the view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and inflate get either a complete
    // binding or an exception; no partly filled binding is ever built.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
