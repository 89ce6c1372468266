/*
 * Binds a layout with two buttons and a text view to typed final fields for direct use by callers.
 * inflate builds the view tree and passes it to bind. bind resolves each child by id, and only
 * when all three exist does it construct the instance. Otherwise it throws a NullPointerException
 * naming the first missing id. Field declaration order, constructor parameter order and lookup
 * order all differ, so the mapping is fixed only by the argument list in bind.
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

public final class ButtonTextBinding {
  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final TextView messageText;

  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The parameter order is confirmButton, messageText, cancelButton. Since both buttons are
   * Button, reordering the arguments in bind compiles but swaps them.
   */
  private ButtonTextBinding(@NonNull ConstraintLayout rootView, @NonNull Button confirmButton,
      @NonNull TextView messageText, @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.messageText = messageText;
    this.cancelButton = cancelButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is deferred until after inflation so bind receives the layout's own root. Requesting
    // attachment with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_no_database, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonTextBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // The noDbMenuButton id is stored as confirmButton, and noDbStoreButton below is stored as
      // cancelButton. Callers must use these field names, not the id names.
      id = R.id.noDbMenuButton;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.noDbText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.noDbStoreButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      return new ButtonTextBinding((ConstraintLayout) rootView, confirmButton, messageText,
          cancelButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
