/*
 * Binds a large screen layout, including two ad banner views, tab and pager widgets, navigation
 * image buttons and two check boxes, into one object of typed final fields. inflate builds the
 * tree and calls bind, which looks up 16 children in a fixed order. The root itself fills the 17th
 * public field, footerLayout. Any missing child stops the lookup, and bind throws a
 * NullPointerException whose message names the first absent id. Once constructed, nothing changes,
 * and callers read fields directly.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.yandex.mobile.ads.banner.BannerAdView;

import androidx.viewbinding.ViewBindings;

import com.gardevia.timetobus.R;

public final class MainAdBinding {
  @NonNull
  public final AdView adView;

  @NonNull
  public final BannerAdView bannerAdView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final ImageButton forwardButton;

  @NonNull
  public final CheckBox firstCheckBox;

  @NonNull
  public final CheckBox secondCheckBox;

  @NonNull
  public final ConstraintLayout footerLayout;

  @NonNull
  public final ConstraintLayout headerLayout;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final ImageButton refreshButton;

  @NonNull
  public final LinearLayout buttonRow;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @NonNull
  private final ConstraintLayout rootView;

  /**
   * There are 18 parameters, and several share a type: five ImageButtons, two CheckBoxes, two
   * TextViews and three ConstraintLayouts including the root. The call in bind must match this
   * exact order; a swap among same-typed arguments compiles and puts views in the wrong fields.
   */
  private MainAdBinding(@NonNull ConstraintLayout rootView, @NonNull AdView adView,
      @NonNull ConstraintLayout contentLayout, @NonNull CheckBox firstCheckBox,
      @NonNull CheckBox secondCheckBox, @NonNull LinearLayout buttonRow,
      @NonNull ConstraintLayout headerLayout, @NonNull ConstraintLayout footerLayout,
      @NonNull ImageButton backButton, @NonNull ImageButton forwardButton,
      @NonNull ImageButton refreshButton, @NonNull TabLayout tabLayout, @NonNull TextView titleText,
      @NonNull TextView subtitleText, @NonNull ImageButton menuButton, @NonNull ViewPager2 pager,
      @NonNull ImageButton closeButton, @NonNull BannerAdView bannerAdView) {
    this.rootView = rootView;
    this.adView = adView;
    this.contentLayout = contentLayout;
    this.firstCheckBox = firstCheckBox;
    this.secondCheckBox = secondCheckBox;
    this.buttonRow = buttonRow;
    this.headerLayout = headerLayout;
    this.footerLayout = footerLayout;
    this.backButton = backButton;
    this.forwardButton = forwardButton;
    this.refreshButton = refreshButton;
    this.tabLayout = tabLayout;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.menuButton = menuButton;
    this.pager = pager;
    this.closeButton = closeButton;
    this.bannerAdView = bannerAdView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainAdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached, then added to parent only if attachToParent is true. In that case
    // parent must not be null, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainAdBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // Lookups run from the top banner through to bannerAdView. For example, if menuButton and
      // pager are both missing, the loop stops at menuButton and the error names it.
      id = R.id.adView;
      AdView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      // The holidaysLayout id is stored as contentLayout, and the next two check box ids are
      // stored as firstCheckBox and secondCheckBox. These field names are what callers see.
      id = R.id.holidaysLayout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.sundayCheckBox;
      CheckBox firstCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (firstCheckBox == null) {
        break missingId;
      }

      id = R.id.holidayCheckBox;
      CheckBox secondCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (secondCheckBox == null) {
        break missingId;
      }

      id = R.id.buttonRow;
      LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonRow == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      ConstraintLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      // footerLayout is the root cast, not a lookup, so it is the same object getRoot() returns.
      // It can never be the reason bind fails, and the cast fails if the root is not a
      // ConstraintLayout.
      ConstraintLayout footerLayout = (ConstraintLayout) rootView;

      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.forwardButton;
      ImageButton forwardButton = ViewBindings.findChildViewById(rootView, id);
      if (forwardButton == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      ImageButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.menuButton;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // This is the last required child. Only when it is also non-null does control reach the
      // constructor; every earlier null has already left the block.
      id = R.id.bannerAdView;
      BannerAdView bannerAdView = ViewBindings.findChildViewById(rootView, id);
      if (bannerAdView == null) {
        break missingId;
      }

      // Both the root and footerLayout are passed the same view, the root. The argument order must
      // track the constructor's parameter list exactly.
      return new MainAdBinding((ConstraintLayout) rootView, adView, contentLayout, firstCheckBox,
          secondCheckBox, buttonRow, headerLayout, footerLayout, backButton, forwardButton,
          refreshButton, tabLayout, titleText, subtitleText, menuButton, pager, closeButton,
          bannerAdView);
    }
    // This is reached only through a break. id still holds the lookup that failed, and it is
    // turned into its resource name for the message. For example, if id is R.id.sundayCheckBox, the message
    // names firstCheckBox's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
