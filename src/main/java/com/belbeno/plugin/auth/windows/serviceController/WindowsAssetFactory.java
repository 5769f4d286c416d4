/*
 * Builds a WindowsAsset from a session endpoint and user credentials. The address comes from the
 * endpoint's network node, and the domain, user ID and password come from the credentials' realm
 * and fields.
 */
package com.belbeno.plugin.auth.windows.serviceController;

import com.belbeno.auth.ICredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.windows.exception.WindowsServiceControlException;
import com.belbeno.windows.wmi.WindowsAsset;

public class WindowsAssetFactory
{
    public WindowsAsset create(ISessionEndpoint endpoint, ICredentials creds) throws WindowsServiceControlException
    {
        UserCredentials userCredentials = validateUserCreds(creds);

        String address = endpoint.getNetworkNode().getAddress().toString();
        String domain = userCredentials.getAuthenticationRealm();
        String user = userCredentials.getUserId();
        String password = userCredentials.getPassword();
        return new WindowsAsset(address, domain, user, password);
    }

    private UserCredentials validateUserCreds(ICredentials creds) throws WindowsServiceControlException
    {
        // Any credentials object that is not a UserCredentials, including null, is rejected with a
        // WindowsServiceControlException before the endpoint is read.
        if (!(creds instanceof UserCredentials)) { throw new WindowsServiceControlException("Invalid Credentials"); }
        return (UserCredentials) creds;
    }
}
