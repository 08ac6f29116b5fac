/*
 * Supplies ViewModelProvider with a LoginViewModel, which is built without arguments.
 */
package wang.switchy.hin2n.activity.ui.login;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Creates the {@link LoginViewModel} for ViewModelProviders; it needs no arguments.
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom accepts LoginViewModel and any of its supertypes, such as ViewModel
        // itself. Every other class throws.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel();
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
