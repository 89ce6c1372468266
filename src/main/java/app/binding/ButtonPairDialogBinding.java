/*
 * Turns a layout with two buttons and a headline text into an object with typed final fields, with
 * the root reachable both as getRoot() and as container. The inflate methods create the tree and
 * call bind. bind resolves the children one by one and throws a NullPointerException naming the
 * first absent id. This layout shares the storeButton and cancelButton ids with other layouts, but
 * each lookup searches only under the given root.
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

public final class ButtonPairDialogBinding {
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
   * leftButton and rightButton are both Button. The argument order in bind must follow this list,
   * or the two are silently swapped.
   */
  private ButtonPairDialogBinding(@NonNull ConstraintLayout rootView,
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
  public static ButtonPairDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonPairDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is created unattached and added to parent only when attachToParent is true. That
    // case requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_update_available, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonPairDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.storeButton;
      Button leftButton = ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      Button rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      // The root doubles as container, so no lookup or null check is needed for it.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // The headline view is stored in the messageText field. Order matters for the error message:
      // with both cancelButton and headlineText absent, the error names cancelButton.
      id = R.id.headlineText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      return new ButtonPairDialogBinding((ConstraintLayout) rootView, container, leftButton,
          messageText, rightButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
