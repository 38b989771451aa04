// Stand-in for the sign-in service, which can't be had here: it hands out a token that names the
// scopes asked for, and checks nothing.
package standin;

import com.ge.dspmicro.httpclient.api.ITokenGetter;

import java.util.List;

/**
 * The sign-in service's stand-in.
 */
public class SignInTokenGetter implements ITokenGetter {

    @Override
    public String getAccessToken(List<String> scopes) {
        return "token-for:" + String.join(",", scopes);
    }
}
