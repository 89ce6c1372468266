/*
 * Binds a layout with two buttons and a message text to typed final fields, also exposing the root
 * as container. The inflate overloads build the tree and defer to bind. bind looks up the children
 * in a fixed order and throws a NullPointerException naming the first one it cannot find. The left
 * and right buttons are both of type Button, so the compiler cannot catch them being swapped at
 * any step.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.gardevia.timetobus.R;

public final class AltButtonPairDialogBinding {
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final Button leftButton;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final Button rightButton;

  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Both Button parameters share a type, so the order leftButton, then messageText, then
   * rightButton must match the call in bind exactly, or the buttons end up in each other's fields.
   */
  private AltButtonPairDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull Button leftButton,
      @NonNull TextView messageText, @NonNull Button rightButton) {
    this.rootView = rootView;
    this.container = container;
    this.leftButton = leftButton;
    this.messageText = messageText;
    this.rightButton = rightButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AltButtonPairDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AltButtonPairDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false, then added by hand when asked. A true flag with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_wrong_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AltButtonPairDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.dateSettingsButton;
      Button leftButton = ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      // Lookup order decides which id the error names. If both this button and the message text
      // are missing, the loop stops here, so the message names the right button's id, not the
      // text's.
      id = R.id.wrongTimeCloseButton;
      Button rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      // container is the root cast, not a child lookup, so it can never be missing and never
      // triggers the error path.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.wrongTimeText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      return new AltButtonPairDialogBinding((ConstraintLayout) rootView, container, leftButton,
          messageText, rightButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
