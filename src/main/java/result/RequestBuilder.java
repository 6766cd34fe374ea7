/*
 * Gives callers one launcher type for every picker kind; each call is forwarded to the wrapped
 * launcher, whose contract decides what input is valid. request passes through the one-argument
 * launch, which the androidx base class sends on to launch with null options.
 */
package result;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

/**
 * The launcher of a registered picker contract (see contracts.PickerContract): launch(input) starts
 * the picker, request(permission) asks a permission.
 */
public final class RequestBuilder extends ActivityResultLauncher<Object> {
    public final ActivityResultLauncher launcher;

    public RequestBuilder(ActivityResultLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void launch(Object input, ActivityOptionsCompat options) {
        this.launcher.launch(input, options);
    }

    public void request(String permission) {
        launch(permission);
    }

    @Override
    public void unregister() {
        this.launcher.unregister();
    }

    @Override
    public ActivityResultContract<Object, ?> getContract() {
        return this.launcher.getContract();
    }
}
