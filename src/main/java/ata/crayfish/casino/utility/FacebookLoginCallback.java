package ata.crayfish.casino.utility;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Receives the outcome of a Facebook login started through FacebookUtils.
 */
public interface FacebookLoginCallback {
    public void facebookLoginResult(LoginResult result);

    public void facebookLoginError(FacebookException e);
}
