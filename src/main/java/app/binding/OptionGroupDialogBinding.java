/*
 * Binds a dialog layout rooted in a CoordinatorLayout to typed final fields: two action buttons, a
 * radio group with four options, two text views and a content container. The inflate overloads
 * create the view tree and call bind, which looks up the children in a fixed order and builds the
 * instance once all are found. The root is also exposed as dialogRoot. A missing child makes bind
 * throw a NullPointerException naming that child's id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.viewbinding.ViewBindings;

import com.gardevia.timetobus.R;

public final class OptionGroupDialogBinding {
  @NonNull
  public final RadioButton firstOption;

  @NonNull
  public final TextView bodyText;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final RadioButton fourthOption;

  @NonNull
  public final CoordinatorLayout dialogRoot;

  @NonNull
  public final Button negativeButton;

  @NonNull
  public final Button positiveButton;

  @NonNull
  public final TextView headlineText;

  @NonNull
  public final RadioGroup optionGroup;

  @NonNull
  public final RadioButton secondOption;

  @NonNull
  public final RadioButton thirdOption;

  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Four RadioButton parameters, two Buttons and two TextViews share types, so the argument order
   * in bind is the only thing keeping each view in its intended field; a reorder compiles
   * silently.
   */
  private OptionGroupDialogBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RadioButton firstOption, @NonNull TextView bodyText,
      @NonNull ConstraintLayout contentLayout, @NonNull RadioButton fourthOption,
      @NonNull CoordinatorLayout dialogRoot, @NonNull Button negativeButton,
      @NonNull Button positiveButton, @NonNull TextView headlineText,
      @NonNull RadioGroup optionGroup, @NonNull RadioButton secondOption,
      @NonNull RadioButton thirdOption) {
    this.rootView = rootView;
    this.firstOption = firstOption;
    this.bodyText = bodyText;
    this.contentLayout = contentLayout;
    this.fourthOption = fourthOption;
    this.dialogRoot = dialogRoot;
    this.negativeButton = negativeButton;
    this.positiveButton = positiveButton;
    this.headlineText = headlineText;
    this.optionGroup = optionGroup;
    this.secondOption = secondOption;
    this.thirdOption = thirdOption;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionGroupDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OptionGroupDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false, so root is the layout's top view as bind expects; the
    // manual addView then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_reminder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionGroupDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // The cancelButton id fills negativeButton and okButton fills positiveButton. Because these
      // are checked first, a layout missing both buttons and an option reports cancelButton.
      id = R.id.cancelButton;
      Button negativeButton = ViewBindings.findChildViewById(rootView, id);
      if (negativeButton == null) {
        break missingId;
      }

      id = R.id.okButton;
      Button positiveButton = ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }

      // dialogRoot is the root itself cast to CoordinatorLayout, so it matches getRoot(). The cast
      // throws ClassCastException if the layout's top view has another type.
      CoordinatorLayout dialogRoot = (CoordinatorLayout) rootView;

      // The four option ids map in this order to firstOption, secondOption, thirdOption and
      // fourthOption. The field names carry only that position, not the id's name.
      id = R.id.option15;
      RadioButton firstOption = ViewBindings.findChildViewById(rootView, id);
      if (firstOption == null) {
        break missingId;
      }

      id = R.id.option10;
      RadioButton secondOption = ViewBindings.findChildViewById(rootView, id);
      if (secondOption == null) {
        break missingId;
      }

      id = R.id.option5;
      RadioButton thirdOption = ViewBindings.findChildViewById(rootView, id);
      if (thirdOption == null) {
        break missingId;
      }

      id = R.id.option0;
      RadioButton fourthOption = ViewBindings.findChildViewById(rootView, id);
      if (fourthOption == null) {
        break missingId;
      }

      // The group is looked up separately from its buttons. Finding the options does not depend on
      // the group, and each must still be present on its own.
      id = R.id.optionGroup;
      RadioGroup optionGroup = ViewBindings.findChildViewById(rootView, id);
      if (optionGroup == null) {
        break missingId;
      }

      id = R.id.reminderContent;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.bodyText;
      TextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.headlineText;
      TextView headlineText = ViewBindings.findChildViewById(rootView, id);
      if (headlineText == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as dialogRoot, so both fields hold the same
      // object.
      return new OptionGroupDialogBinding((CoordinatorLayout) rootView, firstOption, bodyText,
          contentLayout, fourthOption, dialogRoot, negativeButton, positiveButton, headlineText,
          optionGroup, secondOption, thirdOption);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
