package wang.switchy.hin2n.activity.ui.login;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds the login result that LoginActivity observes; it survives configuration changes.
 */
public class LoginViewModel extends ViewModel {

    private final MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();

    LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }
}
