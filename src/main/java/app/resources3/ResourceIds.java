package app.resources3;

import com.lantavia.evrovio.R;

/**
 * String resources of the connect login and subscriptions.
 */
public final class ResourceIds {
    public static int loginServerUrl = R.string.login_server_url;
    public static int productName = R.string.product_name;
}
